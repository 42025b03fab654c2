/*
 * Shares one Jackson ObjectMapper between a Jolt JsonUtil and a helper that parses Jolt javason
 * text and converts the result into the requested type.
 */
package utils;

import com.bazaarvoice.jolt.JsonUtil;
import com.bazaarvoice.jolt.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class MdsJsonUtil {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  public static final JsonUtil joltJsonUtil = JsonUtils.customJsonUtil(MAPPER);

  public static <T> T deserializeJavason(String javason, TypeReference<T> type) {
    return MAPPER.convertValue(JsonUtils.javason(javason), type);
  }
}

/*
 * Sends one JSON request to the MDS servers listed in the bootstrap urls config, trying them in
 * list order. It parses the answer into the caller's type with the same ACL mix-ins the server
 * uses. The constructor reads every setting once: the url list, an optional Basic header, an
 * overall deadline and a per-request timeout, each timeout defaulting to 30000 ms.
 */
package io.confluent.security.auth.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.auth.client.provider.BuiltInAuthProviders.HttpCredentialProviders;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

// The HTTP client of MdsAclClient and RestAuthorizer: tries each MDS url until one answers.
public class RestClient {

  private final HttpClient httpClient = HttpClient.newHttpClient();
  private final ObjectMapper mapper = new ObjectMapper().registerModule(new AclJsonModule());
  private final String[] urls;
  private final String authorization;
  private final long requestTimeoutMs;
  private final Duration httpRequestTimeout;

  public RestClient(Map<String, ?> configs) {
    urls = String.valueOf(configs.get("confluent.metadata.bootstrap.server.urls")).split(",");
    // The user info, in the form user:password, is Base64 encoded once into the header value; any
    // provider other than BASIC sends no Authorization header.
    authorization = HttpCredentialProviders.BASIC.name().equals(configs.get("confluent.metadata.http.auth.credentials.provider"))
        ? "Basic " + Base64.getEncoder().encodeToString(
            String.valueOf(configs.get("confluent.metadata.basic.auth.user.info")).getBytes(StandardCharsets.UTF_8))
        : null;
    requestTimeoutMs = millis(configs.get("confluent.metadata.request.timeout.ms"));
    httpRequestTimeout = Duration.ofMillis(millis(configs.get("confluent.metadata.http.request.timeout.ms")));
  }

  private static long millis(Object value) {
    // Unset values default to 30 s; a non-numeric value throws NumberFormatException from the
    // constructor.
    return value == null ? 30_000 : Long.parseLong(value.toString());
  }

  public <T> T call(String method, String path, Object body, TypeReference<T> responseType) {
    // The deadline only stops moving on to the next url after a failure, so the first url is
    // always tried; a single slow send is bounded by httpRequestTimeout, not by this deadline.
    long deadline = System.currentTimeMillis() + requestTimeoutMs;
    RuntimeException failure = null;
    for (String url : urls) {
      if (failure != null && System.currentTimeMillis() > deadline) {
        break;
      }
      try {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.trim() + path))
            .timeout(httpRequestTimeout)
            .header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
        if (authorization != null) {
          request.header("Authorization", authorization);
        }
        HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // A status of 300 or more throws IllegalStateException, which the IOException handler
        // below does not catch, so an error answer ends the call without trying the next url.
        if (response.statusCode() >= 300) {
          throw new IllegalStateException("MDS answered " + response.statusCode() + ": " + response.body());
        }
        // An empty body, as for calls with no result, returns null without parsing.
        return response.body().isEmpty() ? null : mapper.readValue(response.body(), responseType);
      } catch (IOException e) {
        // Connection, timeout and body-writing failures are IOExceptions; the last one is kept and
        // thrown once the urls or the time run out.
        failure = new RuntimeException(e);
      } catch (InterruptedException e) {
        // Interruption restores the flag and ends the call without trying more urls.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    }
    throw failure;
  }
}

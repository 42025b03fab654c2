/*
 * Builds a principal of User type from a bare name, so "bob" gives User:bob.
 */
package utils;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class RoleCrudUtil {

  public static KafkaPrincipal userPrincipal(String name) {
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, name);
  }
}

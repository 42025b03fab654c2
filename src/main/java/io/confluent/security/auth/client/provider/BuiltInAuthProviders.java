/*
 * Names of HTTP credential providers; RestClient sends Basic auth only when the provider config
 * equals BASIC.
 */
package io.confluent.security.auth.client.provider;

public class BuiltInAuthProviders {

  public enum HttpCredentialProviders {
    BASIC
  }
}

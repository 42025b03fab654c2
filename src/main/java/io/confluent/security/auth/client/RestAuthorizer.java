/*
 * Client side of the authorize endpoint. configure builds the RestClient from the config map, and
 * authorize sends the principal, host and actions in one PUT, then returns one result per action
 * in the same order. configure must run first, because restClient starts null.
 */
package io.confluent.security.auth.client;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class RestAuthorizer {

  private RestClient restClient;

  public void configure(Map<String, ?> configs) {
    restClient = new RestClient(configs);
  }

  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions) {
    return restClient.call("PUT", "/security/1.0/authorize",
        new AuthorizeRequest(principal.toString(), host, actions), new TypeReference<List<AuthorizeResult>>() {});
  }
}

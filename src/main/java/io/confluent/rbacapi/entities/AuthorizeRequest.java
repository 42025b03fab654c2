/*
 * JSON body of the authorize endpoint, built by RestAuthorizer and read by the server through the
 * JsonCreator constructor; userPrincipal is a principal string such as User:alice and is compared
 * as text with ACL principals and super.users.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Action;

import java.util.List;

public class AuthorizeRequest {

  public final String userPrincipal;
  public final String host;
  public final List<Action> actions;

  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal, @JsonProperty("host") String host,
      @JsonProperty("actions") List<Action> actions) {
    this.userPrincipal = userPrincipal;
    this.host = host;
    this.actions = actions;
  }
}

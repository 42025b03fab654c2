/*
 * A scope as the MDS API carries it, given either by clusterName or by a clusters map; the compact
 * constructor turns a null path or null clusters into empty ones, so those fields are never null.
 */
package io.confluent.rbacapi.entities;

import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

public record MdsScope(String clusterName, List<String> path, Map<String, String> clusters) {

  public MdsScope {
    path = path == null ? List.of() : path;
    clusters = clusters == null ? Map.of() : clusters;
  }

  public MdsScope(Scope scope) {
    this(null, scope);
  }

  public MdsScope(String clusterName, Scope scope) {
    this(clusterName, scope.path(), scope.clusters());
  }
}

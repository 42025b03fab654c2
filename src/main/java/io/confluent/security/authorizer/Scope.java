/*
 * A set of cluster ids keyed by cluster type, plus a path, used as the key of the server's ACL
 * map. The compact constructor turns a null path into an empty list. The builder copies its
 * clusters into an immutable map, so a built scope cannot change; for example,
 * kafkaClusterScope("c1") gives {kafka-cluster=c1} and an empty path.
 */
package io.confluent.security.authorizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record Scope(List<String> path, Map<String, String> clusters) {

  public Scope {
    path = path == null ? List.of() : path;
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    return new Builder().withKafkaCluster(kafkaClusterId).build();
  }

  public static class Builder {
    private final Map<String, String> clusters = new HashMap<>();

    public Builder withKafkaCluster(String kafkaClusterId) {
      return withCluster("kafka-cluster", kafkaClusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(List.of(), Map.copyOf(clusters));
    }
  }
}

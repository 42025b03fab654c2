// Stand-in for the maker's test harness, which cannot be had here. In the product MDS runs inside
// Kafka brokers; here the MDS nodes start in this JVM with no broker, node 0 the leader.
package io.confluent.security.test.utils;

import io.confluent.rbacapi.MdsServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.MdsTestUtil;

public class RbacClusters {

  public final List<Integer> mdsPorts = new ArrayList<>();
  private final List<MdsServer> servers = new ArrayList<>();

  public RbacClusters(Config config) throws Exception {
    for (int node = 0; node < config.nodes; node++) {
      int port = MdsTestUtil.reservePort();
      servers.add(new MdsServer(config.metadataBrokerConfig, port,
          node == 0 ? null : "http://localhost:" + mdsPorts.get(0)));
      mdsPorts.add(port);
    }
  }

  public void shutdown() {
    for (MdsServer server : servers) {
      try {
        server.stop();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static class Config {
    private final int nodes;
    private final Map<String, String> metadataBrokerConfig = new HashMap<>();

    public Config(int nodes) {
      this.nodes = nodes;
    }

    public Config overrideMetadataBrokerConfig(String key, String value) {
      metadataBrokerConfig.put(key, value);
      return this;
    }
  }
}

/*
 * Hands out local TCP ports for MDS nodes, tracked in a JVM-wide concurrent set, and reads a
 * cluster node's MDS port by its index.
 */
package utils;

import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MdsTestUtil {

  public static final String DEFAULT_HTTP_ADVERTISED_HOST = "localhost";
  private static final Set<Integer> RESERVED_PORTS = ConcurrentHashMap.newKeySet();

  // A free port that no other cluster of this JVM holds, until releasePort gives it back.
  public static int reservePort() {
    // Port 0 lets the OS choose a free port, and the socket closes when the try ends so a server
    // can bind that port. If add returns false, the number is already reserved and the loop tries
    // again.
    while (true) {
      try (ServerSocket socket = new ServerSocket(0)) {
        if (RESERVED_PORTS.add(socket.getLocalPort())) {
          return socket.getLocalPort();
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public static void releasePort(int port) {
    RESERVED_PORTS.remove(port);
  }

  public static int lookupActualMdsPort(RbacClusters clusters) {
    return lookupActualMdsPort(clusters, 0);
  }

  public static int lookupActualMdsPort(RbacClusters clusters, int node) {
    // The node is an index into mdsPorts, with node 0 by default; an index out of range throws
    // from List.get.
    return clusters.mdsPorts.get(node);
  }
}

package functional.stubs;

public class StubApplicationUtil {

  public static final String TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB =
      "[{\"clusterName\": \"default-kafka\", \"scope\": {\"clusters\": {\"kafka-cluster\": \"kafka-cluster-0\"}},"
          + " \"hosts\": [{\"host\": \"localhost\", \"port\": 9092}], \"protocol\": \"SASL_PLAINTEXT\"}]";
}

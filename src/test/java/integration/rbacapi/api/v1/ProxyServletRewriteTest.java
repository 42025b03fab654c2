/*
 * Starts an LDAP server and a two-node RBAC cluster with MDS, then sends the same REST calls, with
 * Basic auth, to each node's MDS URL and checks that the nodes answer alike. setUp creates the
 * LDAP users before the cluster is built, fills the static NODE1 and NODE2 URLs and waits for MDS
 * to respond. The data providers read those URLs, so every test depends on setUp having run. The
 * tests cover a filtered cluster registry read, registering, fetching and deleting a cluster under
 * many allowed Unicode names, and binding, listing and removing a role. teardownClass stops the
 * servers and releases both MDS ports.
 */
package integration.rbacapi.api.v1;

import static javax.ws.rs.client.Entity.json;
import static javax.ws.rs.core.HttpHeaders.AUTHORIZATION;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import functional.stubs.StubApplicationUtil;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.awaitility.Awaitility;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsJsonUtil;
import utils.MdsTestUtil;
import utils.RoleCrudUtil;

// This test covers all kind of resources acted upon by the same DC of MDS for node1,
// however for node2 it may / maynot be hitting the URL of the same DC of MDS
@Test(groups = "classParallelTests")
public class ProxyServletRewriteTest {

  /**
   * Holds one entry of the Unicode fixture file; the JsonProperty constructor lets Jackson build
   * it from JSON objects with a testString field.
   */
  public static class UnicodeNameTestFixture {
    @JsonProperty
    String testString;

    public UnicodeNameTestFixture(@JsonProperty("testString") String testString) {
      this.testString = testString;
    }
  }

  private static final String BROKER_USER = "kafka";
  private static final KafkaPrincipal USER_ADMIN =
      RoleCrudUtil.userPrincipal("cross_cluster_user_admin");

  private RbacClusters rbacClusters;
  private LdapServer ldapServer;
  private LdapCrud ldapCrud;

  private static int node1MDSPort;
  private static int node2MDSPort;

  private Client client;
  private static V1RbacRestApi brokerUserClient;
  public static String NODE1;
  public static String NODE2;
  public static String REGISTRY_PATH = "security/1.0/registry/clusters";
  private static String TEST_PASSWORD = "mds";
  private static String basicAuthStr;
  private static String MDS_USER = "mds";

  @BeforeClass
  public void setUp() throws Exception {

    // Users must exist in LDAP before the cluster starts, because the cluster config below is
    // built from this server's port and the MDS user.
    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(Arrays.asList(BROKER_USER, USER_ADMIN.getName()));
    ldapCrud.createUser(MDS_USER);

    RbacClusters.Config config = KafkaConfigTool.ldapWithTokensTwoNodes(actualLdapPort, MDS_USER);
    // Seeds the MDS cluster registry from a fixed JSON blob, so both nodes start from the same
    // registry contents.
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.cluster.registry.clusters",
        StubApplicationUtil.TEST_DEFAULT_CLUSTER_REGISTRY_JSON_BLOB);

    rbacClusters = new RbacClusters(config);

    node1MDSPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    // Index 1 selects the second node's MDS port.
    node2MDSPort = MdsTestUtil.lookupActualMdsPort(rbacClusters, 1);

    // Retrofit client acting as the broker user against node 1; in this class it is used only to
    // probe readiness in the wait below.
    brokerUserClient =
        V1RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            node1MDSPort,
            BROKER_USER,
            BROKER_USER);

    NODE1 = "http://localhost:" + node1MDSPort;
    NODE2 = "http://localhost:" + node2MDSPort;
    // Basic auth value: the MDS user and test password joined by a colon, then Base64-encoded, and
    // sent on every request in this class.
    basicAuthStr = "mds:" + TEST_PASSWORD;
    basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());

    ClientConfig clientConfig = new ClientConfig();
    // Lets Jersey send a body with DELETE, which verifyProxyRewriteRBACCRUD needs to remove a role
    // binding; Jersey otherwise rejects an entity on DELETE.
    clientConfig.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true);
    client = ClientBuilder.newClient(clientConfig);

    // Polls until MDS on node 1 answers getRoleNames successfully, treating ConnectException as
    // not yet ready; if that does not happen within 30 seconds, Awaitility throws and class setup
    // fails.
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(30, TimeUnit.SECONDS)
        .until(() -> brokerUserClient.getRoleNames().execute().isSuccessful());
  }

  @Test
  public void verifyProxyRewriteWithQueryParam() {
    // testing rewrite request correctness
    // if load balancing URL says node1, but DC of MDS is node2 URL
    // then it still should give 200 just like node2 will give directly

    // prepare
    Response response =
        client.target(NODE1)
            .path(String.format(REGISTRY_PATH))
            .queryParam("q", "clusterType=kafka-cluster")
            .request(MediaType.APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic " + basicAuthStr)
            .get();
    assertEquals(response.getStatus(), 200);
    // The body is read as a raw string so the comparison below is exact, down to field order.
    String leaderClusterList = response.readEntity(String.class);

    response =
        client.target(NODE2)
            .path(String.format(REGISTRY_PATH))
            .queryParam("q", "clusterType=kafka-cluster")
            .request(MediaType.APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic " + basicAuthStr)
            .get();
    assertEquals(response.getStatus(), 200);
    String followerClusterList = response.readEntity(String.class);

    // Both nodes must return identical JSON for the same filtered query, so a caller sees the same
    // registry whichever node it hits.
    assertEquals(leaderClusterList, followerClusterList);
  }

  /**
   * Not parallel, so rows run one at a time; each fixture string yields two rows, first all with
   * NODE1 and then all with NODE2; for example, 5 fixtures give 10 rows.
   */
  @DataProvider(parallel = false)
  public Iterator<Object[]> allowedUnicodeCharactersData() {
    List<UnicodeNameTestFixture> fixtures =
        MdsJsonUtil.joltJsonUtil.classpathToType(
            "/testfixtures/allowed-unicode-characters-json-blobs.json",
            new TypeReference<List<UnicodeNameTestFixture>>() {});
    List<Object[]> listObject =
        fixtures.stream()
            .map(fix -> new Object[] {fix.testString, NODE1})
            .collect(Collectors.toList());
    listObject.addAll(
        fixtures.stream()
            .map(fix -> new Object[] {fix.testString, NODE2})
            .collect(Collectors.toList()));
    return listObject.iterator();
  }

  /**
   * Runs once per provider row; each row registers, reads back and deletes one cluster named by
   * rawData on the given node.
   */
  @Test(dataProvider = "allowedUnicodeCharactersData")
  public void verifyProxyRewriteClusterRegistryCRUD(String rawData, String node)
      throws UnsupportedEncodingException {
    // The registry body is a one-element array; the unique integer gives each row a different
    // kafka-cluster id even when the same name comes up again for the other node.
    String cluster =
        String.format(
            "[{ 'clusterName': '%s',  'scope': { 'clusters': { 'kafka-cluster': 'kafka-cluster-%d' }"
                + " },  'hosts': [ { 'host': 'localhost', 'port': 8001 } ],  'protocol':"
                + " 'SASL_PLAINTEXT'}]",
            rawData, TestIndependenceUtil.getUniqueInteger());

    // Written with single quotes for readability; turning them into double quotes makes it valid
    // JSON.
    String clusterInfo = cluster.replace("'", "\"");

    // register cluster
    Response response =
        client.target(node)
            .path(String.format(REGISTRY_PATH))
            .request(MediaType.APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic " + basicAuthStr)
            .post(json(clusterInfo));

    // Registration answers 204 No Content; the cluster must exist before the GET and DELETE below,
    // which address it by name.
    assertEquals(response.getStatus(), 204);

    // The name goes into the URL path, so it is form-encoded as UTF-8, turning non-ASCII
    // characters into %XX sequences.
    String encoded = URLEncoder.encode(rawData, StandardCharsets.UTF_8.toString());

    // get the cluster, check if it was registered
    response =
        client.target(node)
            .path(String.format(REGISTRY_PATH + "/%s", encoded))
            .request(MediaType.APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic " + basicAuthStr)
            .get();

    assertEquals(response.getStatus(), 200);

    // delete cluster from the clusters registry
    response =
        client.target(node)
            .path(String.format(REGISTRY_PATH + "/%s", encoded))
            .request(MediaType.APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic " + basicAuthStr)
            .delete();

    // Deleting the cluster restores the registry, so the later row for the other node can register
    // the same name again.
    assertEquals(response.getStatus(), 204);
  }

  @DataProvider
  public static Object[][] nodesData() {
    // One row per MDS node, read after setUp has filled NODE1 and NODE2.
    return new Object[][] {{NODE1}, {NODE2}};
  }

  @Test(dataProvider = "nodesData")
  public void verifyProxyRewriteRBACCRUD(String node) {
    Response response;

    // Binding body: DeveloperRead on the literal topic Topic1 in the kafka-cluster KGUID scope;
    // the same body is sent again later to delete the binding.
    String scope =
        "{ 'scope' : { 'clusters': { 'kafka-cluster' : 'KGUID' }}, 'resourcePatterns' : [ {"
            + " 'resourceType' : 'Topic', 'name' : 'Topic1', 'patternType' : 'LITERAL' }] }";
    scope = scope.replace("'", "\"");

    // bind role
    response =
        client
            .target(node)
            .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
            .request(MediaType.APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic " + basicAuthStr)
            .method("POST", json(scope));

    assertEquals(response.getStatus(), 204);

    String listScope = "{ 'clusters': { 'kafka-cluster': 'KGUID' } }";
    listScope = listScope.replace("'", "\"");

    // Lists bob's DeveloperRead resources in the same cluster scope; only the 200 status is
    // checked, not the returned list.
    response =
        client
            .target(node)
            .path("/security/1.0/principals/User:bob/roles/DeveloperRead/resources")
            .request(MediaType.APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic " + basicAuthStr)
            .method("POST", json(listScope));

    assertEquals(response.getStatus(), 200);

    // A DELETE with a body needs build(...).invoke(), because the plain delete() call takes no
    // entity; it sends the same scope body that created the binding.
    response =
        client
            .target(node)
            .path("/security/1.0/principals/User:bob/roles/DeveloperRead/bindings")
            .request(MediaType.APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic " + basicAuthStr)
            .build("DELETE", json(scope))
            .invoke();

    assertEquals(response.getStatus(), 204);
  }

  @AfterClass
  public void teardownClass() {
    // Stops LDAP, shuts the clusters down and releases both MDS ports looked up in setUp.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(node1MDSPort);
    MdsTestUtil.releasePort(node2MDSPort);
  }
}

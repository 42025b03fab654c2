/*
 * Runs MDS error-path and ACL checks against a one-node cluster whose MDS logs users in through an
 * in-memory LDAP server. setUp must run first: it starts LDAP, adds the users, starts the cluster,
 * then points the ACL client and the REST authorizer at node 0 with basic auth. Two tests send raw
 * HTTP requests and check only the status code. The third creates ACLs and asks the authorizer for
 * verdicts. All tests share one server, so data written by one test stays for the others until
 * tearDown.
 */
package integration.rbacapi;

import static org.junit.Assert.assertEquals;

import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

public class MdsErrorPathTest {

  /**
   * The same scope is used when ACLs are created and when they are checked, so the rules made in
   * createAcl apply to authorizeRead.
   */
  private static final Scope SCOPE = Scope.kafkaClusterScope("errorPathCluster");
  private static final KafkaPrincipal ALICE = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice");

  private LdapServer ldapServer;
  private RbacClusters rbacClusters;
  private int mdsPort;
  /**
   * Both clients are built here but can only reach MDS after configure in setUp has given them the
   * URL and credentials.
   */
  private final MdsAclClient aclClient = new MdsAclClient();
  private final RestAuthorizer restAuthorizer = new RestAuthorizer();

  @BeforeClass
  public void setUp() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    // The name with a comma is used by the login test below; each test logs in with the user name
    // as its own password.
    new ExampleComLdapCrud(ldapServer.actualPort()).createUsers("mds", "o,neil");
    // One node whose MDS searches this LDAP server and treats User:mds as super user, so the mds
    // login may manage roles and ACLs.
    rbacClusters = new RbacClusters(KafkaConfigTool.justLDAPv1(ldapServer.actualPort(), "mds"));
    mdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    Map<String, Object> config = Map.of(
        "confluent.metadata.bootstrap.server.urls", "http://localhost:" + mdsPort,
        "confluent.metadata.http.auth.credentials.provider", "BASIC",
        "confluent.metadata.basic.auth.user.info", "mds:mds");
    aclClient.configure(config);
    restAuthorizer.configure(config);
  }

  @AfterClass
  public void tearDown() {
    // Returns the port to MdsTestUtil's reserved set so another cluster in this JVM may take it;
    // removing a port not in the set does nothing.
    ldapServer.stop();
    rbacClusters.shutdown();
    MdsTestUtil.releasePort(mdsPort);
  }

  /**
   * Sends the body with any method, GET included, under /security/1.0/. The basic-auth header is
   * the base64 of userInfo's bytes in the platform default charset. The response body is
   * discarded, and a new HttpClient is made for each call.
   */
  private int status(String method, String path, String userInfo, String body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + mdsPort + "/security/1.0/" + path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(userInfo.getBytes()))
        .header("Content-Type", "application/json")
        .method(method, HttpRequest.BodyPublishers.ofString(body))
        .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  @Test
  public void refusesWrongPasswordBadPrincipalAndUnknownCluster() throws Exception {
    assertEquals(401, status("GET", "roleNames", "mds:wrong", ""));
    // The principal is "bob" with no "User:" type prefix, unlike the accepted call below, so 400
    // is expected.
    assertEquals(400, status("POST", "principals/bob/roles/DeveloperRead/bindings", "mds:mds",
        "{\"scope\": {\"clusters\": {\"kafka-cluster\": \"K\"}}, \"resourcePatterns\": []}"));
    // No cluster has been registered under this name, so the lookup gives 404.
    assertEquals(404, status("GET", "registry/clusters/unknown", "mds:mds", ""));
  }

  @Test
  public void logsInNamesWithCommasAndBindsByRegisteredClusterName() throws Exception {
    assertEquals(200, status("GET", "roleNames", "o,neil:o,neil", ""));
    assertEquals(204, status("POST", "registry/clusters", "mds:mds",
        "[{\"clusterName\": \"named\", \"scope\": {\"clusters\": {\"kafka-cluster\": \"K\"}}}]"));
    // The scope names the cluster only by clusterName. It resolves only because the POST above
    // registered "named" first, so the two calls must stay in this order.
    assertEquals(204, status("POST", "principals/User:bob/roles/DeveloperRead/bindings", "mds:mds",
        "{\"scope\": {\"clusterName\": \"named\"}, \"resourcePatterns\": "
            + "[{\"resourceType\": \"Topic\", \"name\": \"t\", \"patternType\": \"LITERAL\"}]}"));
  }

  @Test
  public void denyBeatsAllowAndOtherHostsDoNotApply() {
    createAcl(PermissionType.ALLOW, "client-a");
    assertEquals(AuthorizeResult.ALLOWED, authorizeRead("client-a"));
    // The only rule is for host client-a, so a request from client-b finds no matching allow and
    // is denied.
    assertEquals(AuthorizeResult.DENIED, authorizeRead("client-b"));
    // The "*" host matches every host. Because the earlier ALLOW rule remains on the server, this
    // checks that DENY wins when both match.
    createAcl(PermissionType.DENY, "*");
    assertEquals(AuthorizeResult.DENIED, authorizeRead("client-a"));
  }

  /**
   * Builds an ALICE Read rule on the literal topic "orders" and converts it to a Kafka AclBinding
   * before sending it to MDS under SCOPE.
   */
  private void createAcl(PermissionType permissionType, String host) {
    AclRule rule = new AclRule(ALICE, permissionType, host, new Operation("Read"));
    ResourcePattern topic = new ResourcePattern("Topic", "orders", PatternType.LITERAL);
    AclBinding binding = new AclBinding(ResourcePattern.to(topic), rule.toAccessControlEntry());
    aclClient.createAcls(new CreateAclsRequest(SCOPE, List.of(binding)));
  }

  private AuthorizeResult authorizeRead(String host) {
    Action read = new Action(SCOPE, new ResourceType("Topic"), "orders", new Operation("Read"));
    // A single action is sent, so the only result is at index 0.
    return restAuthorizer.authorize(ALICE, host, List.of(read)).get(0);
  }
}

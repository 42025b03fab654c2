/*
 * Tests the MDS ACL REST API end to end. setUp starts LDAP and an RBAC cluster with the broker
 * user listed in super.users, then points an MdsAclClient and a RestAuthorizer at its MDS over
 * HTTP Basic auth. The main test creates ACLs through the client and confirms each grant with
 * authorize calls on the authorizer. It then lists the ACLs and deletes them, first one and then
 * all. A second test expects a RuntimeException from a client aimed at an https URL. All state is
 * static and built once in setUp; tearDown stops LDAP and the cluster and releases the port.
 */
package integration.rbacapi.kafka;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.RestAuthorizer;
import io.confluent.security.auth.client.acl.MdsAclClient;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class AclClientIntegrationTest {

  /**
   * Kafka cluster id used for every scope in this class; ACLs are created, listed and deleted in
   * its cluster scope.
   */
  private static final String CLUSTER = "testCluster";
  private static final String BROKER_USER = "kafka";
  private static LdapServer ldapServer;

  private static RbacClusters rbacClusters;
  private static int actualMdsPort;
  private static RestAuthorizer restAuthorizer;
  private static MdsAclClient aclClient;

  @BeforeClass
  public static void setUp() throws Throwable {

    ldapServer = LdapServer.defaultServerNoUsers().start();
    int actualLdapPort = ldapServer.actualPort();
    LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
    ldapCrud.createUsers(BROKER_USER);

    // super.users lists ANONYMOUS and the broker user, separated by a semicolon; the clients
    // configured below authenticate as the broker user.
    RbacClusters.Config rbacConfig =
        KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER)
            .overrideMetadataBrokerConfig("super.users", "User:ANONYMOUS;User:" + BROKER_USER);
    rbacClusters = new RbacClusters(rbacConfig);

    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    // Shared config for both clients: the MDS URL over plain HTTP, the BASIC credentials provider,
    // and broker-user credentials in user:password form.
    Map<String, Object> restUtilsConfig = new HashMap<>();
    restUtilsConfig.put("confluent.metadata.bootstrap.server.urls", "http://localhost:" + actualMdsPort);
    restUtilsConfig.put(
        "confluent.metadata.http.auth.credentials.provider",
        BuiltInAuthProviders.HttpCredentialProviders.BASIC.name());
    restUtilsConfig.put(
        "confluent.metadata.basic.auth.user.info", String.format("%s:%s", BROKER_USER, BROKER_USER));

    // Each client must be configured before use; both take the same map.
    restAuthorizer = new RestAuthorizer();
    restAuthorizer.configure(restUtilsConfig);

    aclClient = new MdsAclClient();
    aclClient.configure(restUtilsConfig);
  }

  @AfterClass
  public static void tearDown() throws Exception {
      ldapServer.stop();
      rbacClusters.shutdown();
      MdsTestUtil.releasePort(actualMdsPort);
  }

  @Test
  public void aclRestClientTest() {
    // Unique principal names mean no earlier ACL names these users, so the DENIED baseline below
    // starts clean.
    KafkaPrincipal testPrincipal1 =
        new KafkaPrincipal(
            KafkaPrincipal.USER_TYPE, "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    KafkaPrincipal testPrincipal2 =
            new KafkaPrincipal(
                    KafkaPrincipal.USER_TYPE, "TestUser-" + TestIndependenceUtil.getUniqueInteger());
    Scope scope = Scope.kafkaClusterScope(CLUSTER);

    // principal1 test before ACL is permitted.
    AuthorizeRequest topicReadAuthorizeRequest1 =
        new AuthorizeRequest(
            testPrincipal1.toString(),
            "192.168.9.1",
            Collections.singletonList(
                new Action(
                    Scope.kafkaClusterScope(CLUSTER),
                    new ResourceType("Topic"),
                    "TopicA",
                    new Operation("Read"))));
    // Before any ACL exists, principal1 must be denied Read on TopicA; this shows that the later
    // ALLOWED comes from the ACL created next.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.DENIED);

    // principal1 acquire READ on TopicA.
    ResourcePattern topicAResource =
        new ResourcePattern(new ResourceType("Topic"), "TopicA", PatternType.LITERAL);
    AclRule readRule =
        new AclRule(testPrincipal1, PermissionType.ALLOW, "192.168.9.1", new Operation("Read"));
    AclBinding aclBinding1 =
        new AclBinding(ResourcePattern.to(topicAResource), readRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest1 =
        new CreateAclsRequest(scope, Collections.singletonList(aclBinding1));
    aclClient.createAcls(createAclRequest1);

    // The same request now returns ALLOWED, through the literal binding on TopicA.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest1, AuthorizeResult.ALLOWED);

    // principal2 can read all topics
    ResourcePattern prefixResource =
        new ResourcePattern(new ResourceType("Topic"), "Topic", PatternType.PREFIXED);
    // A PREFIXED pattern on "Topic" matches any topic name that starts with Topic, for example
    // TopicA, and host "*" allows any host.
    AclRule prefixReadRule =
            new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("Read"));
    AclBinding aclBinding2 =
            new AclBinding(ResourcePattern.to(prefixResource), prefixReadRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest2 =
            new CreateAclsRequest(scope, Collections.singletonList(aclBinding2));
    aclClient.createAcls(createAclRequest2);

    AuthorizeRequest topicReadAuthorizeRequest2 =
            new AuthorizeRequest(
                    testPrincipal2.toString(),
                    "192.168.9.1",
                    Collections.singletonList(
                            new Action(
                                    Scope.kafkaClusterScope(CLUSTER),
                                    new ResourceType("Topic"),
                                    "TopicA",
                                    new Operation("Read"))));
    // principal2 has no literal ACL on TopicA, so ALLOWED here can only come from the prefix
    // binding.
    verifySingletonAuthorizeCall(topicReadAuthorizeRequest2, AuthorizeResult.ALLOWED);

    // principal2 can do ops
    ResourcePattern clusterResource =
            new ResourcePattern(new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
    // Grants All on the cluster resource; this grant is not checked through authorize, only
    // counted in the listings below.
    AclRule clusterRule =
            new AclRule(testPrincipal2, PermissionType.ALLOW, "*", new Operation("All"));
    AclBinding aclBinding3 =
            new AclBinding(ResourcePattern.to(clusterResource), clusterRule.toAccessControlEntry());
    CreateAclsRequest createAclRequest3 =
            new CreateAclsRequest(scope, Collections.singletonList(aclBinding3));
    aclClient.createAcls(createAclRequest3);


    // Can retrieve all acls.
    Set<AclBinding> expectedBindings = new HashSet<AclBinding>();
    expectedBindings.add(aclBinding1);
    expectedBindings.add(aclBinding2);
    expectedBindings.add(aclBinding3);
    // Set equality requires the scope to hold exactly these three bindings, so any other ACL in
    // testCluster would make it fail.
    Assert.assertEquals(expectedBindings, new HashSet<AclBinding>(allBindings(scope)));

    // Can remove specific ACL.
    DeleteAclsRequest deleteAclRequest1 =
        new DeleteAclsRequest(scope, Collections.singletonList(aclBinding1.toFilter()));
    // Deleting with aclBinding1's own filter matches only that binding; resultMap is keyed by the
    // filter sent, and its entry lists the bindings removed.
    DeleteAclsResult deleteAclsResult = aclClient.deleteAcls(deleteAclRequest1);
    Assert.assertEquals(
            Collections.singleton(aclBinding1),
            new HashSet<AclBinding>(deleteAclsResult.resultMap.get(aclBinding1.toFilter()).aclBindings));
    Set<AclBinding> expectedBindings2 = new HashSet<AclBinding>();
    expectedBindings2.add(aclBinding2);
    expectedBindings2.add(aclBinding3);
    Assert.assertEquals(expectedBindings2, new HashSet<AclBinding>(allBindings(scope)));

    // Can delete all ACLs
    DeleteAclsRequest deleteAclRequest2 =
            new DeleteAclsRequest(scope, Collections.singletonList(AclBindingFilter.ANY));
    DeleteAclsResult deleteAclsResult2 = aclClient.deleteAcls(deleteAclRequest2);
    // AclBindingFilter.ANY matches every binding, so it removes the remaining two and returns them
    // under the ANY key, leaving the scope empty.
    Assert.assertEquals(
            expectedBindings2, new HashSet<AclBinding>(deleteAclsResult2.resultMap.get(AclBindingFilter.ANY).aclBindings));
    Assert.assertTrue(allBindings(scope).isEmpty());
  }

  @Test(expectedExceptions = RuntimeException.class)
  public void testWithBadClientCertificate() throws Exception {
    Map<String, Object> aclClientConfig = new HashMap<>();
    // Uses https against the MDS port that setUp reaches over plain http, with no credentials
    // provider and short timeouts, so the calls fail quickly.
    aclClientConfig.put("confluent.metadata.bootstrap.server.urls", "https://localhost:" + actualMdsPort);
    aclClientConfig.put("confluent.metadata.request.timeout.ms", 200);
    aclClientConfig.put("confluent.metadata.http.request.timeout.ms", 600);
    aclClient = new MdsAclClient();
    aclClient.configure(aclClientConfig);
    Scope scope = Scope.kafkaClusterScope(CLUSTER);
    // allBindings already goes through the new client, so the expected RuntimeException may come
    // from this describe call before createAcls runs.
    CreateAclsRequest createAclRequest = new CreateAclsRequest(scope, allBindings(scope));
    aclClient.createAcls(createAclRequest);
  }

  /**
   * Lists every ACL in the scope by pairing the scope with the ANY filter.
   */
  private Collection<AclBinding> allBindings(Scope scope) {
    AclFilter describeAclRequest = new AclFilter(scope, AclBindingFilter.ANY);
    return aclClient.describeAcls(describeAclRequest);
  }

  /**
   * Sends the request's single action to the RestAuthorizer and asserts it returns exactly one
   * result equal to expectedResult; the principal is carried as a string such as "User:TestUser-7"
   * and parsed back into a KafkaPrincipal.
   */
  private void verifySingletonAuthorizeCall(
      AuthorizeRequest authorizeRequest, AuthorizeResult expectedResult) {
    List<AuthorizeResult> results =
        restAuthorizer.authorize(
            SecurityUtils.parseKafkaPrincipal(authorizeRequest.userPrincipal),
            authorizeRequest.host,
            authorizeRequest.actions);
    Assert.assertEquals(1, results.size());
    Assert.assertEquals(expectedResult, results.get(0));
  }
}

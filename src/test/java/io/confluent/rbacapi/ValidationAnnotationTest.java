/*
 * Checks that the Bean Validation constraints on the holder classes in V1ValidationUtil accept or
 * reject RBAC API values as expected. Each test wraps one value in its holder, runs the shared
 * Validator over it, and asserts how many constraint violations come back. The values include a
 * scope, operation, resource type, role, principal, pattern type, resource pattern or MdsScope.
 * Two TestNG data providers feed MdsScope instances and resource pattern cases into parameterized
 * tests. Some inputs are parsed by MdsJsonUtil.deserializeJavason from JSON strings written with
 * single quotes.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.kafka.common.resource.PatternType;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

public class ValidationAnnotationTest {


  /**
   * Built once in the constructor and reused by every test method, so each test only supplies the
   * holder to check.
   */
  private Validator validator;

  public ValidationAnnotationTest() {
    // buildDefaultValidatorFactory needs a Bean Validation provider on the classpath, so without
    // one the test class cannot be constructed and no test runs.
    ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
    validator = validatorFactory.getValidator();
  }

  @Test
  public void testManualScopeValidation() throws IOException {
    // The scope pairs a two-element path with a clusters map keyed 'ksql-cluster', and ScopeHolder
    // must report exactly one violation for it.
    String invalidScope = "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'ksql-cluster': 'aaa' } }";
    Scope scope = MdsJsonUtil.deserializeJavason(invalidScope, new TypeReference<Scope>() {});

    Set<ConstraintViolation<V1ValidationUtil.ScopeHolder>> cvs = validator.validate(
            new V1ValidationUtil.ScopeHolder(scope));

    // The count must be exactly one, so a second constraint firing on this input also fails the
    // test.
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualOperationValidation() {
    // An operation named "None" must produce a single violation from OperationHolder.
    Set<ConstraintViolation<V1ValidationUtil.OperationHolder>> cvs = validator.validate(
            new V1ValidationUtil.OperationHolder(new Operation("None")));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualResourceTypeValidation() {
    Set<ConstraintViolation<V1ValidationUtil.ResourceTypeHolder>> cvs = validator.validate(
            new V1ValidationUtil.ResourceTypeHolder(new ResourceType("None")));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualRoleValidation() {
    // A role named "None" with a cluster-level access policy and an empty list must produce one
    // violation from RoleHolder.
    Role role = new Role("None", null, new AccessPolicy("cluster", false, Collections.emptyList()), null);
    Set<ConstraintViolation<V1ValidationUtil.RoleHolder>> cvs = validator.validate(
            new V1ValidationUtil.RoleHolder(role));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualPrincipalValidation() {
    // A principal with the "User:" prefix passes, while the bare name "Bob" below yields one
    // violation.
    Set<ConstraintViolation<V1ValidationUtil.PrincipalHolder>> cvs = validator.validate(
            new V1ValidationUtil.PrincipalHolder("User:Bob"));
    Assert.assertEquals(0, cvs.size());
    cvs = validator.validate(new V1ValidationUtil.PrincipalHolder("Bob"));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualRoleResourceValidation() {
    Set<ConstraintViolation<V1ValidationUtil.RoleResourceTypeHolder>> cvs = validator.validate(
            new V1ValidationUtil.RoleResourceTypeHolder("None", "ResourceType"));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualPatternTypeValidation() {
    // LITERAL is accepted and ANY is rejected with one violation.
    Set<ConstraintViolation<V1ValidationUtil.PatternTypeHolder>> cvs = validator.validate(
            new V1ValidationUtil.PatternTypeHolder(PatternType.LITERAL));
    Assert.assertEquals(0, cvs.size());
    cvs = validator.validate(new V1ValidationUtil.PatternTypeHolder(PatternType.ANY));
    Assert.assertEquals(1, cvs.size());
  }

  @Test
  public void testManualScopeResourceTypeValidation() {
    // Under a Kafka cluster scope, the Topic resource type passes and KsqlCluster yields one
    // violation.
    Scope scope = Scope.kafkaClusterScope("clusterId");
    Set<ConstraintViolation<V1ValidationUtil.ScopeResourceTypeHolder>> cvs = validator.validate(
            new V1ValidationUtil.ScopeResourceTypeHolder(new MdsScope(scope), new ResourceType("Topic")));
    Assert.assertEquals(0, cvs.size());
    cvs = validator.validate(new V1ValidationUtil.ScopeResourceTypeHolder(new MdsScope(scope), new ResourceType("KsqlCluster")));
    Assert.assertEquals(1, cvs.size());
  }

  /**
   * Both rows build the same conflicting MdsScope, with clusterName "pants" plus a clusters map:
   * one through the map constructor and one through Scope.Builder. The check must therefore catch
   * the conflict whichever constructor fills the fields.
   */
  @DataProvider
  public Object[][] mdsScopeConstructors() {
    return new Object[][]
            {
                    {new MdsScope("pants", null, ImmutableMap.of("kafka-cluster", "KGUID", "connect-cluster", "shoes"))},
                    {new MdsScope("pants", new Scope.Builder().withKafkaCluster("KGUID").withCluster("connect-cluster", "shoes").build())},
            };
  }

  @Test(dataProvider = "mdsScopeConstructors")
  public void clustersAndClusterName_MdsScopeConstructorTest(MdsScope unit) {
    Set<ConstraintViolation<V1ValidationUtil.MdsScopeHolder>> cvs = validator.validate(
            new V1ValidationUtil.MdsScopeHolder(unit));
    Assert.assertEquals(1, cvs.size());

    String errorMessage = cvs.iterator().next().getMessage();
    // containsString only requires the message to include this text, so extra wording around it
    // still passes.
    MatcherAssert.assertThat(errorMessage, CoreMatchers.containsString("Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format."));
  }

  @Test
  public void clustersAndClusterName_MdsScope_JsonConstructorTest() throws IOException {
    // The JSON omits path. The asserts before validation confirm that deserialization keeps both
    // clusterName and clusters and gives a non-null, empty path.
    String badMdsScopeJson = "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID' } }";
    MdsScope unit = MdsJsonUtil.deserializeJavason(badMdsScopeJson, new TypeReference<MdsScope>() {});
    Assert.assertEquals("pants", unit.clusterName());
    Assert.assertNotNull(unit.path());
    Assert.assertTrue(unit.path().isEmpty());
    Assert.assertEquals("KGUID", unit.clusters().get("kafka-cluster"));
    Set<ConstraintViolation<V1ValidationUtil.MdsScopeHolder>> cvs = validator.validate(new V1ValidationUtil.MdsScopeHolder(unit));
    Assert.assertEquals(1, cvs.size());

    String errorMessage = cvs.iterator().next().getMessage();
    MatcherAssert.assertThat(errorMessage, CoreMatchers.containsString("Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format."));
  }

@DataProvider
  public static Object[][] resourcePatternTests() {
  // Only a name matching the type's expected cluster name with LITERAL passes. For example,
  // Cluster with kafka-cluster and PREFIXED gives 1 error, and Cluster with cluster1 and LITERAL
  // also gives 1.
  return new Object[][]{
          // resourceType, name, patternType, expectedErrorCount
          {"Cluster", "kafka-cluster", PatternType.LITERAL, 0},
          {"Cluster", "kafka-cluster", PatternType.PREFIXED, 1},
          {"Cluster", "cluster1", PatternType.LITERAL, 1},
          {"KsqlCluster", "ksql-cluster", PatternType.LITERAL, 0},
          {"KsqlCluster", "ksql-cluster", PatternType.PREFIXED, 1},
          {"KsqlCluster", "ksql", PatternType.LITERAL, 1},
  };
}

  @Test(dataProvider = "resourcePatternTests")
  public void testManualScopeResourcePatternValidation(String resourceType, String name, PatternType patternType, int expectedErrorCount) {
    Set<ConstraintViolation<V1ValidationUtil.ResourcePatternHolder>> cvs = validator.validate(
            new V1ValidationUtil.ResourcePatternHolder(new ResourcePattern(resourceType, name, patternType)));
    // The violation count must equal the row's expected count, so both missing and extra
    // violations fail.
    Assert.assertEquals(expectedErrorCount, cvs.size());

  }
}

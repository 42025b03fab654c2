/*
 * Bean Validation rules for role-binding requests, each held by a small holder record whose
 * isValid method carries an AssertTrue constraint and its message. The validator reads isValid as
 * a boolean property, so a holder is valid exactly when that method returns true. firstViolation
 * validates holders in the order given and stops at the first one that fails. A fixed map ties
 * each accepted resource type to the cluster type its scope must contain.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.util.Map;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.AssertTrue;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.utils.SecurityUtils;

public class V1ValidationUtil {

  private static final String KAFKA_CLUSTER = "kafka-cluster";
  /**
   * A resource type missing from this map fails both ResourceTypeHolder and
   * ScopeResourceTypeHolder.
   */
  private static final Map<String, String> RESOURCE_TYPE_CLUSTERS = Map.of("Topic", KAFKA_CLUSTER,
      "Group", KAFKA_CLUSTER, "Cluster", KAFKA_CLUSTER, "TransactionalId", KAFKA_CLUSTER,
      "KsqlCluster", "ksql-cluster");
  /**
   * Built once at class load and shared; building it needs a Bean Validation provider on the
   * classpath.
   */
  private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

  // The message of the first violation, or null when every holder is valid.
  public static String firstViolation(Object... holders) {
    for (Object holder : holders) {
      var violations = VALIDATOR.validate(holder);
      if (!violations.isEmpty()) {
        return violations.iterator().next().getMessage();
      }
    }
    return null;
  }

  public record ScopeHolder(Scope scope) {
    @AssertTrue(message = "Invalid scope: the kafka-cluster is missing")
    public boolean isValid() {
      // Requires a kafka-cluster entry in the scope's clusters.
      return scope.clusters().containsKey(KAFKA_CLUSTER);
    }
  }

  public record OperationHolder(Operation operation) {
    @AssertTrue(message = "Invalid operation")
    public boolean isValid() {
      // Maps the name to Kafka's AclOperation; UNKNOWN and the match-any value ANY are refused.
      AclOperation aclOperation = SecurityUtils.operation(operation.name());
      return aclOperation != AclOperation.UNKNOWN && aclOperation != AclOperation.ANY;
    }
  }

  public record ResourceTypeHolder(ResourceType resourceType) {
    @AssertTrue(message = "Invalid resource type")
    public boolean isValid() {
      return RESOURCE_TYPE_CLUSTERS.containsKey(resourceType.name());
    }
  }

  public record RoleHolder(Role role) {
    @AssertTrue(message = "Invalid role")
    public boolean isValid() {
      // Null covers a role name missing from the catalog, since bindRole passes
      // Role.CATALOG.get(roleName).
      return role != null && Role.CATALOG.containsKey(role.name());
    }
  }

  public record PrincipalHolder(String principal) {
    @AssertTrue(message = "Invalid principal: expected Type:Name")
    public boolean isValid() {
      // Needs a non-empty type without colons, a colon, then a non-empty name: User:alice passes,
      // alice and :alice fail, and User:a:b passes because the first colon splits.
      return principal.matches("[^:]+:.+");
    }
  }

  public record RoleResourceTypeHolder(String roleName, String resourceType) {
    @AssertTrue(message = "Invalid resource type for this role")
    public boolean isValid() {
      Role role = Role.CATALOG.get(roleName);
      // The role's access policy lists the resource type names it may be bound to.
      return role != null && role.accessPolicy().resourceTypes().contains(resourceType);
    }
  }

  public record PatternTypeHolder(PatternType patternType) {
    @AssertTrue(message = "Invalid pattern type: expected LITERAL or PREFIXED")
    public boolean isValid() {
      // Only literal and prefixed patterns can be bound; filter types such as MATCH and ANY are
      // refused.
      return patternType == PatternType.LITERAL || patternType == PatternType.PREFIXED;
    }
  }

  public record ScopeResourceTypeHolder(MdsScope scope, ResourceType resourceType) {
    @AssertTrue(message = "Invalid scope for this resource type")
    public boolean isValid() {
      // The scope must contain the cluster key for the type, and for kafka-cluster types nothing
      // else. Topic with {kafka-cluster} passes but fails with {kafka-cluster, ksql-cluster};
      // KsqlCluster needs ksql-cluster and allows other keys.
      String cluster = RESOURCE_TYPE_CLUSTERS.get(resourceType.name());
      return cluster != null && scope.clusters().containsKey(cluster)
          && (!cluster.equals(KAFKA_CLUSTER) || scope.clusters().size() == 1);
    }
  }

  public record MdsScopeHolder(MdsScope scope) {
    @AssertTrue(message = "Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format.")
    public boolean isValid() {
      // Exactly one of clusterName and clusters may be given: a name alone or a map alone passes,
      // while both, or neither, fails.
      return (scope.clusterName() == null) != scope.clusters().isEmpty();
    }
  }

  public record ResourcePatternHolder(ResourcePattern pattern) {
    @AssertTrue(message = "Invalid pattern: a cluster is named after its cluster type and LITERAL")
    public boolean isValid() {
      String type = pattern.resourceType().name();
      // Types ending in Cluster must be LITERAL and named after their cluster type, e.g.
      // KsqlCluster named ksql-cluster; every other type passes. A Cluster type missing from the
      // map compares its name with null and fails.
      return !type.endsWith("Cluster")
          || pattern.patternType() == PatternType.LITERAL && pattern.name().equals(RESOURCE_TYPE_CLUSTERS.get(type));
    }
  }
}

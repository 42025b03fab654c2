/*
 * What a role may be bound to: the resource type names that RoleResourceTypeHolder checks, plus
 * scopeType and bindWithResource.
 */
package io.confluent.security.rbac;

import java.util.List;

public record AccessPolicy(String scopeType, boolean bindWithResource, List<String> resourceTypes) {
}

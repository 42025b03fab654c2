/*
 * Create body: the scope and the ACL bindings to add under it, serialized through AclJsonModule.
 */
package io.confluent.security.auth.client.rest.entities;

import io.confluent.security.authorizer.Scope;

import java.util.Collection;

import org.apache.kafka.common.acl.AclBinding;

public record CreateAclsRequest(Scope scope, Collection<AclBinding> aclBindings) {
}

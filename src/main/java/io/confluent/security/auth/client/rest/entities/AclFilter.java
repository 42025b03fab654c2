/*
 * Search body: the scope whose ACLs are searched and the Kafka filter they must match.
 */
package io.confluent.security.auth.client.rest.entities;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.acl.AclBindingFilter;

public record AclFilter(Scope scope, AclBindingFilter aclBindingFilter) {
}

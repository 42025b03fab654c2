/*
 * Delete body: the scope and the filters applied to it in list order.
 */
package io.confluent.security.auth.client.rest.entities;

import io.confluent.security.authorizer.Scope;

import java.util.List;

import org.apache.kafka.common.acl.AclBindingFilter;

public record DeleteAclsRequest(Scope scope, List<AclBindingFilter> aclBindingFilters) {
}

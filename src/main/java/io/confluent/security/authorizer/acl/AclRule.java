/*
 * An ACL rule in authorizer types; toAccessControlEntry turns it into Kafka's entry, using the
 * principal's string form, such as User:alice, and mapping the operation and permission by name.
 */
package io.confluent.security.authorizer.acl;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.PermissionType;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

public record AclRule(KafkaPrincipal principal, PermissionType permissionType, String host, Operation operation) {

  public AccessControlEntry toAccessControlEntry() {
    return new AccessControlEntry(principal.toString(), host,
        SecurityUtils.operation(operation.name()), SecurityUtils.permissionType(permissionType.name()));
  }
}

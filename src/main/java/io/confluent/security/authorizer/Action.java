/*
 * One authorization question: the scope, resource type and name, and the operation requested.
 */
package io.confluent.security.authorizer;

public record Action(Scope scope, ResourceType resourceType, String resourceName, Operation operation) {
}

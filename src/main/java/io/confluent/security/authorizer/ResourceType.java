/*
 * Resource type name, such as Topic, written as a bare JSON string through JsonValue.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonValue;

public record ResourceType(@JsonValue String name) {
}

/*
 * Operation name wrapped in a record; JsonValue writes it as the bare name string.
 */
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonValue;

public record Operation(@JsonValue String name) {
}

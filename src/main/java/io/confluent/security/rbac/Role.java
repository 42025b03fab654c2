/*
 * Role definitions loaded once, when the class initializes, from the roles.json classpath resource
 * into CATALOG keyed by name. CATALOG is a TreeMap, so names list in sorted order, and a later
 * role with the same name replaces an earlier one. A read or parse failure fails class
 * initialization with UncheckedIOException.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public record Role(String name, String description, AccessPolicy accessPolicy, String displayName) {

  public static final Map<String, Role> CATALOG = new TreeMap<>();

  static {
    try {
      new ObjectMapper().readValue(Role.class.getResource("/roles.json"), new TypeReference<List<Role>>() {})
          .forEach(role -> CATALOG.put(role.name, role));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

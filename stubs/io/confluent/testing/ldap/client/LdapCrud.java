// Stand-in for the maker's test harness, which cannot be had here.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.LDAPException;

import java.util.Arrays;
import java.util.List;

public interface LdapCrud {

  void createUser(String name) throws LDAPException;

  default void createUsers(List<String> names) throws LDAPException {
    for (String name : names) {
      createUser(name);
    }
  }

  default void createUsers(String... names) throws LDAPException {
    createUsers(Arrays.asList(names));
  }
}

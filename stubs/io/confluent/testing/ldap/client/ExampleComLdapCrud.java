// Stand-in for the maker's test harness, which cannot be had here: users of dc=example,dc=com.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import javax.naming.ldap.Rdn;

public class ExampleComLdapCrud implements LdapCrud {

  private final int port;

  public ExampleComLdapCrud(int port) {
    this.port = port;
  }

  @Override
  public void createUser(String name) throws LDAPException {
    try (LDAPConnection connection = new LDAPConnection("localhost", port)) {
      connection.add("uid=" + Rdn.escapeValue(name) + ",ou=users,dc=example,dc=com",
          new Attribute("userPassword", name));
    }
  }
}

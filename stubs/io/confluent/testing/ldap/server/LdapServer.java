// Stand-in for the maker's test harness, which cannot be had here: UnboundID's in-memory LDAP server.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPException;

import java.net.InetAddress;

public class LdapServer {

  private final InMemoryDirectoryServer server;

  private LdapServer() throws LDAPException {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.setSchema(null);
    config.setListenerConfigs(
        InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
    server = new InMemoryDirectoryServer(config);
    server.add("dc=example,dc=com", new Attribute("dc", "example"));
    server.add("ou=users,dc=example,dc=com", new Attribute("ou", "users"));
  }

  public static LdapServer defaultServerNoUsers() throws LDAPException {
    return new LdapServer();
  }

  public LdapServer start() throws LDAPException {
    server.startListening();
    return this;
  }

  public int actualPort() {
    return server.getListenPort();
  }

  public void stop() {
    server.shutDown(true);
  }
}

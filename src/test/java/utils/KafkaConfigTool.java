/*
 * Builds RbacClusters configs whose metadata brokers log users in against a local LDAP server. The
 * two factories differ only in node count (two or one) and share ldap for the settings.
 */
package utils;

import io.confluent.security.test.utils.RbacClusters;

public class KafkaConfigTool {

  public static RbacClusters.Config ldapWithTokensTwoNodes(int ldapPort, String mdsUser) {
    return ldap(new RbacClusters.Config(2), ldapPort, mdsUser);
  }

  public static RbacClusters.Config justLDAPv1(int ldapPort, String superUser) {
    return ldap(new RbacClusters.Config(1), ldapPort, superUser);
  }

  /**
   * Each override call changes and returns the same config object. The super user gets the "User:"
   * prefix, so "mds" becomes User:mds.
   */
  private static RbacClusters.Config ldap(RbacClusters.Config config, int ldapPort, String superUser) {
    return config
        .overrideMetadataBrokerConfig("ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort)
        .overrideMetadataBrokerConfig("ldap.user.search.base", "ou=users,dc=example,dc=com")
        .overrideMetadataBrokerConfig("super.users", "User:" + superUser);
  }
}

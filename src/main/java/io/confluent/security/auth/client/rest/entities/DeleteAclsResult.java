/*
 * Pairs each delete filter with the bindings it removed, by position, from two lists of equal
 * length. Filters that are equal to each other collapse into one map entry, and the later list
 * replaces the earlier one.
 */
package io.confluent.security.auth.client.rest.entities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;

public class DeleteAclsResult {

  public final Map<AclBindingFilter, FilterResult> resultMap = new HashMap<>();

  public DeleteAclsResult(List<AclBindingFilter> filters, List<List<AclBinding>> removed) {
    for (int i = 0; i < filters.size(); i++) {
      resultMap.put(filters.get(i), new FilterResult(removed.get(i)));
    }
  }

  public static class FilterResult {
    public final List<AclBinding> aclBindings;

    FilterResult(List<AclBinding> aclBindings) {
      this.aclBindings = aclBindings;
    }
  }
}

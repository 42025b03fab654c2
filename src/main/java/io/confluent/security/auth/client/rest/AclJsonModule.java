/*
 * Registers Jackson mix-ins for six Kafka ACL classes, lending them creator and accessor
 * annotations without changing those classes. Each mix-in's JsonCreator constructor names the JSON
 * fields passed to the matching Kafka constructor, and the annotated accessors write the same
 * names back, so a value written on one side reads back unchanged on the other. Pattern and
 * pattern filter share one mix-in, as do entry and entry filter, since their constructors and
 * accessors use the same names.
 */
package io.confluent.security.auth.client.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;

// Kafka's ACL types as JSON, for the MDS client and server alike.
public class AclJsonModule extends SimpleModule {

  public AclJsonModule() {
    setMixInAnnotation(AclBinding.class, BindingMixIn.class);
    setMixInAnnotation(AclBindingFilter.class, BindingFilterMixIn.class);
    setMixInAnnotation(ResourcePattern.class, PatternMixIn.class);
    setMixInAnnotation(ResourcePatternFilter.class, PatternMixIn.class);
    setMixInAnnotation(AccessControlEntry.class, EntryMixIn.class);
    setMixInAnnotation(AccessControlEntryFilter.class, EntryMixIn.class);
  }

  /**
   * Kafka's ACL types expose a boolean isUnknown(), which Jackson would write as an unknown
   * property; ignoring it keeps it out of the output and lets input that contains it still parse.
   */
  @JsonIgnoreProperties("unknown")
  abstract static class BindingMixIn {
    /**
     * The parameters bind by name to the two-argument constructor of AclBinding; the mix-in's own
     * constructor body is never run.
     */
    @JsonCreator
    BindingMixIn(@JsonProperty("pattern") ResourcePattern pattern, @JsonProperty("entry") AccessControlEntry entry) {
    }

    /**
     * Kafka's accessors have no get prefix, so JsonProperty marks them for serialization under
     * their method names.
     */
    @JsonProperty
    abstract ResourcePattern pattern();

    @JsonProperty
    abstract AccessControlEntry entry();
  }

  @JsonIgnoreProperties("unknown")
  abstract static class BindingFilterMixIn {
    @JsonCreator
    BindingFilterMixIn(@JsonProperty("patternFilter") ResourcePatternFilter patternFilter,
        @JsonProperty("entryFilter") AccessControlEntryFilter entryFilter) {
    }

    @JsonProperty
    abstract ResourcePatternFilter patternFilter();

    @JsonProperty
    abstract AccessControlEntryFilter entryFilter();
  }

  @JsonIgnoreProperties("unknown")
  abstract static class PatternMixIn {
    /**
     * Used for both ResourcePattern and ResourcePatternFilter, whose constructors take these three
     * arguments in this order.
     */
    @JsonCreator
    PatternMixIn(@JsonProperty("resourceType") ResourceType resourceType, @JsonProperty("name") String name,
        @JsonProperty("patternType") PatternType patternType) {
    }

    @JsonProperty
    abstract ResourceType resourceType();

    @JsonProperty
    abstract String name();

    @JsonProperty
    abstract PatternType patternType();
  }

  @JsonIgnoreProperties("unknown")
  abstract static class EntryMixIn {
    /**
     * Shared by entries and entry filters; the four names must follow the constructor parameter
     * order of both.
     */
    @JsonCreator
    EntryMixIn(@JsonProperty("principal") String principal, @JsonProperty("host") String host,
        @JsonProperty("operation") AclOperation operation,
        @JsonProperty("permissionType") AclPermissionType permissionType) {
    }

    @JsonProperty
    abstract String principal();

    @JsonProperty
    abstract String host();

    @JsonProperty
    abstract AclOperation operation();

    @JsonProperty
    abstract AclPermissionType permissionType();
  }
}

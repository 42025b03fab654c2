/*
 * Resource pattern in the authorizer's own types, used in role bindings; to converts it to Kafka's
 * ResourcePattern by resource type name, keeping the name and pattern type.
 */
package io.confluent.security.authorizer;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.utils.SecurityUtils;

public record ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {

  /**
   * Takes the resource type as a plain name.
   */
  public ResourcePattern(String resourceType, String name, PatternType patternType) {
    this(new ResourceType(resourceType), name, patternType);
  }

  public static org.apache.kafka.common.resource.ResourcePattern to(ResourcePattern pattern) {
    return new org.apache.kafka.common.resource.ResourcePattern(
        SecurityUtils.resourceType(pattern.resourceType.name()), pattern.name, pattern.patternType);
  }
}

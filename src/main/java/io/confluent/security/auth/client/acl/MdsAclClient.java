/*
 * Client for the ACL endpoints, sending each request through the one RestClient that configure
 * creates and that every other method needs. Create, search and delete map to POST acls, POST
 * acls:search and DELETE acls, each with a scoped request body. For deletes the server returns one
 * list of removed bindings per filter, and deleteAcls pairs those lists with the request's filters
 * by position.
 */
package io.confluent.security.auth.client.acl;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;

public class MdsAclClient {

  private RestClient restClient;

  public void configure(Map<String, ?> configs) {
    restClient = new RestClient(configs);
  }

  public void createAcls(CreateAclsRequest request) {
    // The server sends no body, which RestClient returns as null.
    restClient.call("POST", "/security/1.0/acls", request, new TypeReference<Void>() {});
  }

  public Collection<AclBinding> describeAcls(AclFilter filter) {
    return restClient.call("POST", "/security/1.0/acls:search", filter, new TypeReference<List<AclBinding>>() {});
  }

  public DeleteAclsResult deleteAcls(DeleteAclsRequest request) {
    List<List<AclBinding>> removed =
        restClient.call("DELETE", "/security/1.0/acls", request, new TypeReference<List<List<AclBinding>>>() {});
    return new DeleteAclsResult(request.aclBindingFilters(), removed);
  }
}

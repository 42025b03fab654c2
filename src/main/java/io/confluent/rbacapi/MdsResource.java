/*
 * Serves the security/1.0 REST endpoints from in-memory maps: a cluster registry keyed by cluster
 * name, role bindings keyed by principal, role name and resolved scope, and ACL bindings grouped
 * by scope. The server registers authenticate as a request filter, so each call first passes a
 * Basic credential check against LDAP, and only super users get past it for methods other than
 * GET. Role-binding calls resolve a clusterName scope through the registry, so the registry
 * contents at call time decide which key a binding is stored under. The authorize endpoint reads
 * only the ACL map and super.users; role bindings take no part in its decision. Each endpoint that
 * touches the maps is synchronized on the instance, so the plain maps share one lock.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.auth.client.rest.entities.AclFilter;
import io.confluent.security.auth.client.rest.entities.CreateAclsRequest;
import io.confluent.security.auth.client.rest.entities.DeleteAclsRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.utils.SecurityUtils;

// The MDS API of the leader, with its state in memory.
@Path("security/1.0")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MdsResource {

  /**
   * Request body of bind and unbind: the scope the binding applies to and the resource patterns to
   * add to it or remove from it.
   */
  public record RoleBinding(MdsScope scope, List<ResourcePattern> resourcePatterns) {
  }

  private final Map<String, String> config;
  private final ObjectMapper mapper;
  /**
   * Principals split from super.users on ';'. Here they are compared with "User:" plus the LDAP
   * login name in authenticate, and with the raw userPrincipal in authorize.
   */
  private final List<String> superUsers;
  /**
   * LinkedHashMap, so clusters() lists the clusters in first-registration order; re-registering a
   * name replaces its node but keeps its position.
   */
  private final Map<String, JsonNode> clusters = new LinkedHashMap<>();
  /**
   * The key is the list [principal, roleName, resolved MdsScope]; list equality compares element
   * by element, so it relies on MdsScope record equality. The values keep patterns in insertion
   * order without duplicates.
   */
  private final Map<List<Object>, Set<ResourcePattern>> roleBindings = new HashMap<>();
  /**
   * Sets are created lazily by acls(Scope); Scope is a record, so scopes with equal path and
   * clusters share one set.
   */
  private final Map<Scope, Set<AclBinding>> acls = new HashMap<>();

  /**
   * Seeds the registry from the JSON array under the registry config key, when that key is set; a
   * malformed value throws IOException out of construction.
   */
  public MdsResource(Map<String, String> config, ObjectMapper mapper) throws IOException {
    this.config = config;
    this.mapper = mapper;
    superUsers = List.of(config.getOrDefault("super.users", "").split(";"));
    String registry = config.get("confluent.metadata.server.cluster.registry.clusters");
    if (registry != null) {
      registerClusters(mapper.readValue(registry, new TypeReference<List<JsonNode>>() {}));
    }
  }

  // Every call needs an LDAP login; calls other than GET need a super user.
  void authenticate(ContainerRequestContext request) {
    String user = ldapLogin(request.getHeaderString(HttpHeaders.AUTHORIZATION));
    // abortWith ends the request before any resource method runs.
    if (user == null) {
      request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
    } else if (!request.getMethod().equals("GET") && !superUsers.contains("User:" + user)) {
      request.abortWith(Response.status(Response.Status.FORBIDDEN).build());
    }
  }

  /**
   * Returns the user name only when an LDAP simple bind as uid=<name>,<search base> succeeds with
   * the given password; every other outcome yields null, which authenticate answers with 401.
   */
  private String ldapLogin(String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    // The split limit of 2 keeps any further colons in the password, e.g. "bob:a:b" gives the name
    // bob and the password a:b.
    String[] credentials =
        new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
    // An LDAP server may treat a simple bind with an empty password as an unauthenticated bind and
    // let it succeed, so empty passwords are refused before any bind.
    if (credentials.length < 2 || credentials[1].isEmpty()) {
      return null;
    }
    Hashtable<String, String> environment = new Hashtable<>();
    environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    environment.put(Context.PROVIDER_URL, config.get("ldap.java.naming.provider.url"));
    // Rdn.escapeValue escapes DN special characters in the name, so it stays one uid value inside
    // the DN.
    environment.put(Context.SECURITY_PRINCIPAL,
        "uid=" + Rdn.escapeValue(credentials[0]) + "," + config.get("ldap.user.search.base"));
    environment.put(Context.SECURITY_CREDENTIALS, credentials[1]);
    try {
      // Opening the context performs the bind; it is closed at once because only success matters.
      // Any NamingException, whether from a wrong password or an unreachable server, counts as a
      // failed login.
      new InitialDirContext(environment).close();
      return credentials[0];
    } catch (NamingException e) {
      return null;
    }
  }

  @GET
  @Path("roleNames")
  public Set<String> roleNames() {
    // The names come back sorted because CATALOG is a TreeMap filled once when Role is
    // initialized, which is why this method takes no lock.
    return Role.CATALOG.keySet();
  }

  @GET
  @Path("registry/clusters")
  public synchronized List<JsonNode> clusters() {
    // Copies the values, so the response does not hold a live view of the map.
    return new ArrayList<>(clusters.values());
  }

  @POST
  @Path("registry/clusters")
  public synchronized void registerClusters(List<JsonNode> newClusters) {
    // Keyed by the clusterName text; a name already present is overwritten in place.
    newClusters.forEach(cluster -> clusters.put(cluster.get("clusterName").asText(), cluster));
  }

  @GET
  @Path("registry/clusters/{clusterName}")
  public synchronized JsonNode cluster(@PathParam("clusterName") String clusterName) {
    return found(clusters.get(clusterName));
  }

  @DELETE
  @Path("registry/clusters/{clusterName}")
  public synchronized void removeCluster(@PathParam("clusterName") String clusterName) {
    // An unknown name gets 404 through found; the removed node itself is discarded.
    found(clusters.remove(clusterName));
  }

  /**
   * Turns a null lookup into a JAX-RS NotFoundException, which the runtime answers with 404.
   */
  private static <T> T found(T value) {
    if (value == null) {
      throw new NotFoundException();
    }
    return value;
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}/bindings")
  public synchronized void bindRole(@PathParam("principal") String principal,
      @PathParam("roleName") String roleName, RoleBinding binding) {
    // Collects one validation holder per rule: principal format, role existence and scope shape,
    // then pattern type, role resource type and scope fit for each pattern. They are checked in
    // list order, so the first failing rule's message is the one returned.
    List<Object> holders = new ArrayList<>(List.of(new V1ValidationUtil.PrincipalHolder(principal),
        new V1ValidationUtil.RoleHolder(Role.CATALOG.get(roleName)), new V1ValidationUtil.MdsScopeHolder(binding.scope)));
    // Resolved before validation so that the scope check for each resource type sees the
    // registered clusters map, not the empty map of a scope that gives only clusterName.
    MdsScope scope = resolve(binding.scope);
    for (ResourcePattern pattern : binding.resourcePatterns) {
      holders.add(new V1ValidationUtil.PatternTypeHolder(pattern.patternType()));
      holders.add(new V1ValidationUtil.RoleResourceTypeHolder(roleName, pattern.resourceType().name()));
      holders.add(new V1ValidationUtil.ScopeResourceTypeHolder(scope, pattern.resourceType()));
    }
    String violation = V1ValidationUtil.firstViolation(holders.toArray());
    if (violation != null) {
      // The violation text becomes a plain-text 400 body.
      throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
          .type(MediaType.TEXT_PLAIN).entity(violation).build());
    }
    // Patterns accumulate into the set already stored for the key, and the set drops duplicates.
    // Binding Topic a, then Topic a and Topic b, under the same principal, role and scope leaves
    // [a, b].
    roleBindings.computeIfAbsent(List.of(principal, roleName, scope), key -> new LinkedHashSet<>())
        .addAll(binding.resourcePatterns);
  }

  @DELETE
  @Path("principals/{principal}/roles/{roleName}/bindings")
  public synchronized void unbindRole(@PathParam("principal") String principal,
      @PathParam("roleName") String roleName, RoleBinding binding) {
    // Removes the listed patterns from the set stored under the resolved key and ignores patterns
    // that are not bound. When nothing is bound under the key, the removal acts on a fresh empty
    // set and changes nothing.
    boundResources(principal, roleName, binding.scope).removeAll(binding.resourcePatterns);
  }

  @POST
  @Path("principals/{principal}/roles/{roleName}/resources")
  public synchronized List<ResourcePattern> resources(@PathParam("principal") String principal,
      @PathParam("roleName") String roleName, MdsScope scope) {
    // The scope arrives as a POST body; the result is a copy of the bound set, empty when no
    // binding exists.
    return new ArrayList<>(boundResources(principal, roleName, scope));
  }

  private Set<ResourcePattern> boundResources(String principal, String roleName, MdsScope scope) {
    // Looks up with the resolved scope, so callers may pass either a clusterName or a clusters
    // map; the default set is not stored in the map.
    return roleBindings.getOrDefault(List.of(principal, roleName, resolve(scope)), new LinkedHashSet<>());
  }

  // A scope given by clusterName stands for the scope that the registry holds under that name.
  private MdsScope resolve(MdsScope scope) {
    // A missing or unregistered clusterName leaves the scope unchanged, so such bindings are keyed
    // by the scope as sent.
    JsonNode cluster = scope.clusterName() == null ? null : clusters.get(scope.clusterName());
    // The node's scope field, converted to MdsScope, replaces the given scope entirely.
    return cluster == null ? scope : mapper.convertValue(cluster.get("scope"), MdsScope.class);
  }

  @POST
  @Path("acls")
  public synchronized void createAcls(CreateAclsRequest request) {
    // Adds to the scope's set; a binding equal to one already present is kept once.
    acls(request.scope()).addAll(request.aclBindings());
  }

  @POST
  @Path("acls:search")
  public synchronized List<AclBinding> describeAcls(AclFilter filter) {
    // Only the requested scope's set is searched, and matches keep insertion order.
    return acls(filter.scope()).stream().filter(filter.aclBindingFilter()::matches).toList();
  }

  @DELETE
  @Path("acls")
  public synchronized List<List<AclBinding>> deleteAcls(DeleteAclsRequest request) {
    // Filters apply in request order to the same set, so a binding removed by an earlier filter is
    // not reported again by a later one. The result holds one list per filter, in the same order,
    // and DeleteAclsResult pairs the lists back by index.
    Set<AclBinding> scopeAcls = acls(request.scope());
    List<List<AclBinding>> removed = new ArrayList<>();
    for (AclBindingFilter filter : request.aclBindingFilters()) {
      // toList copies the matches before removeAll, so the set is not changed while it is being
      // streamed.
      List<AclBinding> matching = scopeAcls.stream().filter(filter::matches).toList();
      scopeAcls.removeAll(matching);
      removed.add(matching);
    }
    return removed;
  }

  private Set<AclBinding> acls(Scope scope) {
    // An unseen scope gets an empty set stored for it, so even read-only calls add a map entry.
    return acls.computeIfAbsent(scope, key -> new LinkedHashSet<>());
  }

  @PUT
  @Path("authorize")
  public synchronized List<AuthorizeResult> authorize(AuthorizeRequest request) {
    // One result per action, in request order. A principal listed in super.users is allowed every
    // action without any ACL lookup.
    return request.actions.stream()
        .map(action -> superUsers.contains(request.userPrincipal) ? AuthorizeResult.ALLOWED : decide(request, action))
        .toList();
  }

  // Any applying DENY denies, else any applying ALLOW allows, else it is denied.
  private AuthorizeResult decide(AuthorizeRequest request, Action action) {
    // PatternType.MATCH makes the filter match stored LITERAL, PREFIXED and wildcard patterns that
    // cover the name, e.g. orders-eu matches a PREFIXED pattern orders or a LITERAL *.
    ResourcePatternFilter resource = new ResourcePatternFilter(
        SecurityUtils.resourceType(action.resourceType().name()), action.resourceName(), PatternType.MATCH);
    AclOperation operation = SecurityUtils.operation(action.operation().name());
    // Only ACLs stored under the action's scope count. An ACL applies when its principal is the
    // requester or User:*, its host is the request host or *, and its operation is the one
    // requested or ALL.
    Set<AclPermissionType> permissions = acls(action.scope()).stream()
        .filter(acl -> resource.matches(acl.pattern())
            && List.of(request.userPrincipal, "User:*").contains(acl.entry().principal())
            && List.of(request.host, "*").contains(acl.entry().host())
            && List.of(operation, AclOperation.ALL).contains(acl.entry().operation()))
        .map(acl -> acl.entry().permissionType())
        .collect(Collectors.toSet());
    // Example: ALLOW READ for User:alice plus DENY ALL for User:* gives {ALLOW, DENY} and so
    // DENIED; no applying ACL gives an empty set and also DENIED.
    return !permissions.contains(AclPermissionType.DENY) && permissions.contains(AclPermissionType.ALLOW)
        ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED;
  }
}

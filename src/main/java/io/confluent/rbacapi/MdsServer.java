/*
 * Starts an embedded Jetty server on localhost at the given port. It either hosts the MDS resource
 * through Jersey or forwards every request to a leader URL. The mode depends only on whether
 * leaderUrl is null; in proxy mode no config is read and no state is kept locally. The constructor
 * starts the server, so a new instance is already listening until stop is called.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.auth.client.rest.AclJsonModule;

import java.net.InetSocketAddress;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.ContextResolver;

import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

// One MDS node: the leader serves the API, any other node proxies each request to the leader.
public class MdsServer {

  private final Server server;

  public MdsServer(Map<String, String> config, int port, String leaderUrl) throws Exception {
    server = new Server(new InetSocketAddress("localhost", port));
    ServletContextHandler context = new ServletContextHandler();
    if (leaderUrl == null) {
      // One mapper with the ACL mix-ins serves the resource, which reads the registry config with
      // it, and Jersey, through the ContextResolver, so request and response bodies share one JSON
      // shape.
      ObjectMapper mapper = new ObjectMapper().registerModule(new AclJsonModule());
      MdsResource resource = new MdsResource(config, mapper);
      ResourceConfig application = new ResourceConfig()
          .register(resource)
          .register((ContainerRequestFilter) resource::authenticate)
          .register(new ContextResolver<ObjectMapper>() {
            @Override
            public ObjectMapper getContext(Class<?> type) {
              return mapper;
            }
          });
      context.addServlet(new ServletHolder(new ServletContainer(application)), "/*");
    } else {
      // Forwards the path and query unchanged to leaderUrl; this node applies no filter of its
      // own.
      context.addServlet(ProxyServlet.Transparent.class, "/*").setInitParameter("proxyTo", leaderUrl);
    }
    server.setHandler(context);
    // A port that cannot be bound fails here, inside the constructor.
    server.start();
  }

  public void stop() throws Exception {
    server.stop();
  }
}

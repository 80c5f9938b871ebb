/*
 * Runs every test once per class name that params gives. Before each test the port rule picks a
 * free port and createService builds the service from that class name. A subclass then calls
 * setUpServer, which builds a configuration, lets configureServer adjust it, and creates and
 * starts the server. tearDownServer stops and disposes of it after the test.
 */
package org.mule.service.http.impl.functional.server;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.impl.service.HttpServiceImplementation;
import org.mule.service.http.impl.service.server.ErrorAwareResponseStatusCallback;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * Base of the server's functional tests: loads the service named by the parameter, and creates and
 * starts a server on a free local port for the test.
 */
@RunWith(Parameterized.class)
public abstract class AbstractHttpServerTestCase {

  @Rule
  public DynamicPort port = new DynamicPort("port");

  private final String serviceToLoad;
  protected HttpService service;
  protected HttpServer server;

  public AbstractHttpServerTestCase(String serviceToLoad) {
    this.serviceToLoad = serviceToLoad;
  }

  @Parameterized.Parameters(name = "{0}")
  public static Iterable<Object[]> params() {
    // One parameter, so each test runs once, against this module's own implementation; {0} labels
    // the run with that class name.
    return Collections.singletonList(new String[] {HttpServiceImplementation.class.getName()});
  }

  @Before
  public void createService() throws Exception {
    // The named class needs a public no-argument constructor, and the cast fails unless it
    // implements HttpService.
    service = (HttpService) Class.forName(serviceToLoad).getConstructor().newInstance();
  }

  @After
  public void tearDownServer() {
    // Stays null when a test never called setUpServer, or when create threw, and then there is
    // nothing to stop.
    if (server != null) {
      server.stop();
      server.dispose();
    }
  }

  protected void setUpServer() throws Exception {
    server = service.getServerFactory().create(configureServer(new HttpServerConfiguration.Builder()
        .setHost("localhost").setPort(port.getNumber()).setName(getServerName())).build());
    server.start();
  }

  /**
   * Lets a subclass add settings before build; by default nothing is added.
   */
  protected HttpServerConfiguration.Builder configureServer(HttpServerConfiguration.Builder builder) {
    return builder;
  }

  protected abstract String getServerName();

  /**
   * Ignores whether the response was sent.
   */
  protected static class IgnoreResponseStatusCallback extends ErrorAwareResponseStatusCallback {
  }
}

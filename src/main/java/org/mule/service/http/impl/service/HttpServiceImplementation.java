package org.mule.service.http.impl.service;

import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpServer;

/**
 * The HTTP service that the host runtime loads: its server factory creates Grizzly HTTP servers.
 */
public class HttpServiceImplementation implements HttpService {

  @Override
  public HttpServerFactory getServerFactory() {
    return GrizzlyHttpServer::new;
  }
}

/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.server;

import java.io.IOException;

public interface HttpServer {

  void start() throws IOException;

  void stop();

  void dispose();

  void addRequestHandler(String path, RequestHandler requestHandler);
}

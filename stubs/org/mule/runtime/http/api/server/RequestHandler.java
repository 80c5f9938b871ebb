/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.server;

import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;

public interface RequestHandler {

  void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback);
}

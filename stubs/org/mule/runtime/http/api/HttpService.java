/*
 * Stand-in for the host runtime's HTTP service API, which this project implements: only the
 * members that the project calls.
 */
package org.mule.runtime.http.api;

import org.mule.runtime.http.api.server.HttpServerFactory;

public interface HttpService {

  HttpServerFactory getServerFactory();
}

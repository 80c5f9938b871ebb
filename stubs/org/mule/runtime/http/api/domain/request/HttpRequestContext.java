/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.domain.request;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public class HttpRequestContext {

  private final HttpRequest request;

  public HttpRequestContext(HttpRequest request) {
    this.request = request;
  }

  public HttpRequest getRequest() {
    return request;
  }
}

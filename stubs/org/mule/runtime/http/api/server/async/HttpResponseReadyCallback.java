/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.server.async;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public interface HttpResponseReadyCallback {

  void responseReady(HttpResponse response, ResponseStatusCallback responseStatusCallback);
}

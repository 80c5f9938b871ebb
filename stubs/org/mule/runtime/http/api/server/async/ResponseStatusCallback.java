/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.server.async;

public interface ResponseStatusCallback {

  void responseSendSuccessfully();

  void responseSendFailure(Throwable throwable);
}

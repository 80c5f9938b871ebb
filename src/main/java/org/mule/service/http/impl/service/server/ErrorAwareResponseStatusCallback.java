/*
 * Implements the response status callback with empty handlers, so success, send failures and
 * error-response send failures are all ignored.
 */
package org.mule.service.http.impl.service.server;

import org.mule.runtime.http.api.server.async.ResponseStatusCallback;

public class ErrorAwareResponseStatusCallback implements ResponseStatusCallback {

  @Override
  public void responseSendSuccessfully() {

  }

  @Override
  public void responseSendFailure(Throwable throwable) {}

  public void onErrorSendingResponse(Throwable throwable) {}

}

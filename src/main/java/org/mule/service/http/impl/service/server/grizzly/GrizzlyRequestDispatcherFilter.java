/*
 * Receives decoded HTTP content from the filter before it. For each complete request it builds the
 * handlers' view of the request and picks a handler by the request URI, from the map it shares
 * with the server, so handlers added after start are found. It passes the handler a callback that
 * writes the response. handleRead suspends processing of the connection and send resumes it, so a
 * response made ready on another thread still goes out through the same context.
 */
package org.mule.service.http.impl.service.server.grizzly;

import java.util.Map;

import org.glassfish.grizzly.EmptyCompletionHandler;
import org.glassfish.grizzly.WriteResult;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.glassfish.grizzly.memory.Buffers;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.impl.service.server.ErrorAwareResponseStatusCallback;

/**
 * The last filter of a server's chain: hands each complete request to the handler registered for
 * its path, and writes the response that the handler makes ready, from whatever thread.
 */
public class GrizzlyRequestDispatcherFilter extends BaseFilter {

  /**
   * The server's own map, which the server adds to and clears; it is read once per request.
   */
  private final Map<String, RequestHandler> requestHandlers;

  public GrizzlyRequestDispatcherFilter(Map<String, RequestHandler> requestHandlers) {
    this.requestHandlers = requestHandlers;
  }

  @Override
  public NextAction handleRead(FilterChainContext ctx) {
    HttpContent content = ctx.getMessage();
    // Content that comes before the last part only stops the chain, so each request is dispatched
    // once, when its last part arrives.
    if (!content.isLast()) {
      return ctx.getStopAction();
    }
    HttpRequestPacket requestPacket = (HttpRequestPacket) content.getHttpHeader();
    GrizzlyHttpRequest request = new GrizzlyHttpRequest(requestPacket.getHeaders());
    HttpResponseReadyCallback responseCallback =
        (response, statusCallback) -> send(ctx, requestPacket.getResponse(), response, statusCallback);
    // An exact match on the request URI, which excludes the query string: /value?q=1 finds /value,
    // but /value/ would not.
    RequestHandler handler = requestHandlers.get(requestPacket.getRequestURI());
    // Kept until the response is ready, which may come after this method returns
    ctx.suspend();
    // More than one Host header line gives 400 before any handler runs. Names are already
    // lower-cased, so Host and host are counted together.
    if (request.getHeaders().entryList().stream().filter(header -> header.getKey().equals("host")).count() > 1) {
      respond(responseCallback, 400);
    } else if (handler == null) {
      respond(responseCallback, 404);
    } else {
      // The handler may call the callback now or later from another thread; either way, send
      // resumes the suspended context.
      handler.handleRequest(new HttpRequestContext(request), responseCallback);
    }
    // Returned even when send has already run within this call, because the context was suspended
    // before any response could be written.
    return ctx.getSuspendAction();
  }

  private static void respond(HttpResponseReadyCallback responseCallback, int statusCode) {
    responseCallback.responseReady(HttpResponse.builder().statusCode(statusCode).build(),
                                   new ErrorAwareResponseStatusCallback());
  }

  /**
   * Copies the status and the header entries in their order, and sends the whole body as one last
   * piece of content.
   */
  private static void send(FilterChainContext ctx, HttpResponsePacket responsePacket, HttpResponse response,
                           ResponseStatusCallback statusCallback) {
    responsePacket.setStatus(response.getStatusCode());
    response.getHeaders().entryList().forEach(header -> responsePacket.addHeader(header.getKey(), header.getValue()));
    byte[] body = response.getEntity().getBytes();
    // The body is written in one piece, so its length is known up front; done, for example, gives
    // Content-Length 4.
    responsePacket.setContentLength(body.length);
    // The write completes asynchronously, so the handler's status callback may hear of success or
    // failure after send returns.
    ctx.write(responsePacket.httpContentBuilder().content(Buffers.wrap(ctx.getMemoryManager(), body)).last(true).build(),
              new EmptyCompletionHandler<WriteResult>() {

                @Override
                public void completed(WriteResult result) {
                  statusCallback.responseSendSuccessfully();
                }

                @Override
                public void failed(Throwable throwable) {
                  statusCallback.responseSendFailure(throwable);
                }
              });
    // Ends the suspension begun in handleRead, and stops the chain here because this is its last
    // filter.
    ctx.resume(ctx.getStopAction());
  }
}

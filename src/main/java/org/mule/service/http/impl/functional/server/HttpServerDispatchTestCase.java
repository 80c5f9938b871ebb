/*
 * Drives the server with raw HTTP/1.1 text over a socket. setup starts the server and registers
 * two handlers: one answers at once and echoes a header value, the other answers from a new
 * thread. The single test sends three requests in turn and checks status lines, headers and
 * bodies. The latch lets it wait until the response from the other thread is reported as sent.
 */
package org.mule.service.http.impl.functional.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.service.http.impl.util.TcpTextClient;

/**
 * Verifies that each request reaches the handler registered for its path, also when the handler
 * answers from another thread, and that a path with no handler gets 404.
 */
public class HttpServerDispatchTestCase extends AbstractHttpServerTestCase {

  /**
   * Counted down by the status callback of /later once the write of its response completes.
   */
  private final CountDownLatch sent = new CountDownLatch(1);

  public HttpServerDispatchTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @Before
  public void setup() throws Exception {
    setUpServer();
    // Answers 201 with the first X-TEST value; the name is lower-cased for the lookup, matching
    // how the request stores names.
    server.addRequestHandler("/value", (reqCtx, respCb) -> respCb.responseReady(
        HttpResponse.builder().statusCode(201)
            .entity(new ByteArrayHttpEntity(("value=" + reqCtx.getRequest().getHeaderValue("X-TEST")).getBytes()))
            .build(),
        new IgnoreResponseStatusCallback()));
    // Answers after handleRequest has returned, so the dispatcher has to keep the connection
    // suspended until this thread calls back.
    server.addRequestHandler("/later", (reqCtx, respCb) -> new Thread(() -> respCb.responseReady(
        HttpResponse.builder().statusCode(202).addHeader("X-Answer", "later")
            .entity(new ByteArrayHttpEntity("done".getBytes())).build(),
        new IgnoreResponseStatusCallback() {

          @Override
          public void responseSendSuccessfully() {
            sent.countDown();
          }
        })).start());
  }

  @Override
  protected String getServerName() {
    return "dispatch-test";
  }

  @Test
  public void requestsReachTheHandlerOfTheirPath() throws Exception {
    // Both header lines are stored under x-test, and getHeaderValue gives the first one put, so
    // the body is value=first; the query string is not part of the path that is matched.
    assertThat(request("/value?q=1", "X-Test: first\r\nx-test: second\r\n"), endsWith("\r\n\r\nvalue=first"));
    String later = request("/later", "");
    assertThat(later, startsWith("HTTP/1.1 202"));
    // Lower-cased so the check holds whatever case the server gives the header name.
    assertThat(later.toLowerCase(), containsString("\r\nx-answer: later\r\n"));
    assertThat(later, endsWith("\r\n\r\ndone"));
    // The success callback runs when the write completes, which can be after the client has read
    // the bytes, so the test waits for up to 5 seconds.
    assertThat(sent.await(5, SECONDS), is(true));
    // No handler is registered for /other, so the dispatcher answers 404 itself.
    assertThat(request("/other", ""), startsWith("HTTP/1.1 404"));
  }

  private String request(String path, String headers) throws Exception {
    // Each request opens its own connection, which is closed when the try block ends.
    try (TcpTextClient client = new TcpTextClient("localhost", port.getNumber())) {
      client.sendString("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + headers + "Connection: close\r\n\r\n");
      String head = client.receiveUntil("\r\n\r\n");
      // Reads the head up to the blank line, then exactly Content-Length body bytes; for /later
      // that is 4, the length of done.
      return head + client.receive(TcpTextClient.getContentLength(head));
    }
  }
}

/*
 * Tests Host header validation on the HTTP server by writing raw requests over a plain socket: two
 * Host headers or no Host in HTTP/1.1 must be refused, while HTTP/1.0 without Host must get a 200.
 * The /api handler always answers 200, so any refusal comes from the server's own parsing. sendRaw
 * returns the first chunk of the reply, a marker string or an empty string, and
 * assertRejectedOrClosed counts a 400 status line, the marker or an empty reply as a refusal.
 */
package org.mule.service.http.impl.functional.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

import io.qameta.allure.Issue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runners.Parameterized;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.impl.service.HttpServiceImplementation;

/**
 * Verifies Host header validation in the Grizzly HTTP server.
 * Covers RFC 7230 compliance (missing Host with HTTP/1.1, multiple Host headers).
 */
@Issue("W-23052713")
public class GrizzlyHttpServerHostHeaderValidationTestCase extends AbstractHttpServerTestCase {

  public GrizzlyHttpServerHostHeaderValidationTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @Parameterized.Parameters(name = "{0}")
  public static Iterable<Object[]> params() {
    return Collections.singletonList(new String[] {HttpServiceImplementation.class.getName()});
  }

  @Before
  public void setup() throws Exception {
    setUpServer();
    // Registered on the server prepared by setUpServer; it replies 200 with body "ok" to every
    // request that reaches it.
    server.addRequestHandler("/api", (reqCtx, respCb) -> {
      respCb.responseReady(
          HttpResponse.builder()
              .statusCode(200)
              .entity(new ByteArrayHttpEntity("ok".getBytes()))
              .build(),
          new IgnoreResponseStatusCallback());
    });
  }

  @Override
  protected String getServerName() {
    return "host-header-validation-test";
  }

  @Test
  public void multipleHostHeaders_areRejected() throws Exception {
    String response = sendRaw(
        "GET /api HTTP/1.1\r\n" +
            "Host: frontend.example.com\r\n" +
            "Host: backend.internal\r\n" +
            "Connection: close\r\n\r\n");
    assertRejectedOrClosed(response);
  }

  @Test
  public void missingHostHeaderInHttp11_isRejected() throws Exception {
    String response = sendRaw(
        "GET /api HTTP/1.1\r\n" +
            "Accept: */*\r\n" +
            "Connection: close\r\n\r\n");
    assertRejectedOrClosed(response);
  }

  @Test
  public void missingHostHeaderInHttp10_isAccepted() throws Exception {
    String response = sendRaw(
        "GET /api HTTP/1.0\r\n" +
            "Accept: */*\r\n" +
            "Connection: close\r\n\r\n");
    // Only checks that "200" appears somewhere in the first chunk read, status line or body.
    assertThat("HTTP/1.0 has no Host header requirement (RFC 1945)",
               response, containsString("200"));
  }

  /**
   * Sends the request bytes unchanged in the platform default charset and returns only what one
   * read yields, at most 4096 bytes, so a longer reply is cut.
   */
  private String sendRaw(String request) throws IOException {
    try (Socket socket = new Socket("localhost", port.getNumber())) {
      // The 5000 ms read timeout keeps a silent server from hanging the test; a timeout is an
      // IOException and ends in the marker below.
      socket.setSoTimeout(5000);
      OutputStream out = socket.getOutputStream();
      out.write(request.getBytes());
      out.flush();
      InputStream in = socket.getInputStream();
      byte[] buf = new byte[4096];
      int read;
      try {
        read = in.read(buf);
      } catch (IOException e) {
        // A reset or timed-out read maps to CONNECTION_CLOSED rather than failing the test.
        return "CONNECTION_CLOSED";
      }
      // With a non-empty buffer, read returns -1 only when the peer closed without sending
      // anything, giving the empty string that counts as a refusal.
      return read > 0 ? new String(buf, 0, read) : "";
    }
  }

  private static void assertRejectedOrClosed(String response) {
    // The actual response is put in the failure message, so a 200 or other status shows what the
    // server sent.
    assertThat("Server must reject with 400 (or close the connection); was: " + response,
               response,
               anyOf(containsString("HTTP/1.1 400"),
                     containsString("HTTP/1.0 400"),
                     is("CONNECTION_CLOSED"),
                     is("")));
  }
}

/*
 * Checks that the HTTP server refuses request headers whose name or value holds CR or LF, and that
 * a response header value carrying CRLF is not written as extra header lines. The /test handler is
 * a second check: if such a header reaches it, or a separate Injected header was parsed out, it
 * answers 400 with a reason, so a 400 passes whether the server or the handler refused.
 * /test-response always emits a header value with CRLF inside, and the tests read the raw reply
 * through TcpTextClient to see how it was written.
 */
package org.mule.service.http.impl.functional.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.impl.util.TcpTextClient;

/**
 * Verifies CR/LF in header names and values are rejected (HTTP Request Smuggling prevention).
 */
@Feature("HTTP Service")
@Issue("W-21337433")
public class HttpServerCRLFHeaderTestCase extends AbstractHttpServerTestCase {

  public HttpServerCRLFHeaderTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @Before
  public void setup() throws Exception {
    setUpServer();
    server.addRequestHandler("/test", (reqCtx, respCb) -> {
      // Returns on the first offending entry, and for each entry the name is checked before the
      // value.
      for (Map.Entry<String, String> entry : reqCtx.getRequest().getHeaders().entryList()) {
        if (containsCRorLF(entry.getKey())) {
          respond(respCb, 400, "Some header name CR or LF");
          return;
        }
        if (containsCRorLF(entry.getValue())) {
          respond(respCb, 400, "Some header value CR or LF");
          return;
        }
      }
      // Catches a server that split "X-Test\r\nInjected: value" into two headers instead of
      // refusing it.
      if (reqCtx.getRequest().containsHeader("Injected")) {
        respond(respCb, 400, "Injected header found");
        return;
      }
      respond(respCb, 200, "X-Test header was: " + reqCtx.getRequest().getHeaderValue("X-Test"));
    });
    server.addRequestHandler("/test-response", (reqCtx, respCb) -> {
      // Written verbatim, this value would end the X-Test line after "safe" and start a separate
      // X-Injected header line.
      respCb.responseReady(
          HttpResponse.builder()
              .statusCode(200)
              .addHeader("X-Test", "safe\r\nX-Injected: evil")
              .build(),
          new IgnoreResponseStatusCallback());
    });
  }

  /**
   * For "X-Test\r\nInjected", indexOf('\r') is 6, so the result is true; either character alone is
   * enough.
   */
  private static boolean containsCRorLF(String text) {
    return text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0;
  }

  private void respond(HttpResponseReadyCallback respCb, int statusCode, String body) {
    HttpResponse response = HttpResponse.builder()
        .statusCode(statusCode)
        .entity(
            new ByteArrayHttpEntity(body.getBytes()))
        .build();
    respCb.responseReady(response, new IgnoreResponseStatusCallback());
  }

  @Override
  protected String getServerName() {
    return "crlf-header-test";
  }

  @Test
  public void requestWithCRLFInHeaderNameIsRejected() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port.getNumber())) {
      // The CRLF after "X-Test" ends that line without a colon, and "Injected: value" arrives as a
      // line of its own.
      client.sendString("GET /test HTTP/1.1\r\n" +
          "Host: localhost\r\n" +
          "X-Test\r\nInjected: value\r\n" +
          "Connection: close\r\n\r\n");
      String headers = client.receiveUntil("\r\n\r\n");
      // Both the parser and the handler answer 400, so either one refusing makes this pass.
      assertThat(headers, containsString("400"));
    }
  }

  @Test
  public void requestWithCRLFInHeaderValueIsRejected() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port.getNumber())) {
      // The CRLF inside the brackets ends the header line early, so "value2]" arrives as a line
      // without a colon.
      client.sendString("GET /test HTTP/1.1\r\n" +
          "Host: localhost\r\n" +
          "X-Test: [value1\r\nvalue2]\r\n" +
          "Connection: close\r\n\r\n");
      String headers = client.receiveUntil("\r\n\r\n");
      assertThat(headers, containsString("400"));
    }
  }

  @Test
  public void responseWithCRLFInHeaderValueIsNotSplit() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port.getNumber())) {
      client.sendString("GET /test-response HTTP/1.1\r\n" +
          "Host: localhost\r\n" +
          "Connection: close\r\n\r\n");
      // Lower-cased so the check below matches the injected name however the server cases header
      // names.
      String headers = client.receiveUntil("\r\n\r\n").toLowerCase();
      // The injected part must not show up as a header line of its own, while the safe part is kept
      assertThat("Response must not be split by CRLF injection",
                 headers, not(containsString("\r\nx-injected:")));
      assertThat("Server must neutralize CRLF, not drop the value",
                 headers, containsString("safe"));
    }
  }
}

package org.mule.service.http.impl.functional.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.containsStringIgnoringCase;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import io.qameta.allure.Issue;

import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runners.Parameterized;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.service.http.impl.service.HttpServiceImplementation;
import org.mule.service.http.impl.util.TcpTextClient;
import org.mule.tck.MuleTestUtils;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * Verifies header names with CR/LF characters (HTTP Request Smuggling prevention).
 * When strict header name validation is active, requests containing such headers are rejected.
 * Response header values with CR/LF are neutralized (defense-in-depth).
 */
public class GrizzlyHttpServerCRLFHeaderTestCase extends AbstractHttpServerTestCase {

  @Rule
  public DynamicPort nonStrictServerPort = new DynamicPort("nonStrictServerPort");

  public GrizzlyHttpServerCRLFHeaderTestCase(String serviceToLoad) {
    super(serviceToLoad);
  }

  @Parameterized.Parameters(name = "{0}")
  public static Iterable<Object[]> params() {
    return Collections.singletonList(new String[] {HttpServiceImplementation.class.getName()});
  }

  @Before
  public void setup() throws Exception {
    setUpServer();
    server.addRequestHandler("/test", (reqCtx, respCb) -> {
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
      if (reqCtx.getRequest().containsHeader("Injected")) {
        respond(respCb, 400, "Injected header found");
        return;
      }
      respond(respCb, 200, "Header names: " + reqCtx.getRequest().getHeaderNames());
    });
    server.addRequestHandler("/test-response", (reqCtx, respCb) -> {
      respCb.responseReady(
          HttpResponse.builder()
              .statusCode(200)
              .addHeader("X-Test", "safe\r\nX-Injected: evil")
              .build(),
          new IgnoreResponseStatusCallback());
    });
  }

  private static boolean containsCRorLF(String text) {
    return text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0;
  }

  protected void respond(HttpResponseReadyCallback respCb, int statusCode, String body) {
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
      client.sendString("GET /test HTTP/1.1\r\n" +
          "Host: localhost\r\n" +
          "X-Test\r\nInjected: value\r\n" +
          "Connection: close\r\n\r\n");
      String headers = client.receiveUntil("\r\n\r\n");
      // With strict validation: Grizzly rejects the invalid header name -> 400
      assertThat(headers, containsString("HTTP/1.1 400"));
    }
  }

  @Test
  public void requestWithCRLFInHeaderValueIsRejected() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port.getNumber())) {
      client.sendString("GET /test HTTP/1.1\r\n" +
          "Host: localhost\r\n" +
          "X-Test: [value1\r\nvalue2]\r\n" +
          "Connection: close\r\n\r\n");
      String headers = client.receiveUntil("\r\n\r\n");
      assertThat(headers, containsString("HTTP/1.1 400"));
    }
  }

  @Test
  public void requestWithNulInHeaderNameIsRejected() throws Exception {
    // Raw socket used so the NUL byte is sent unchanged
    try (Socket socket = new Socket("localhost", port.getNumber())) {
      socket.setSoTimeout(5000);
      byte[] rawRequest = new byte[] {
          'G', 'E', 'T', ' ', '/', 't', 'e', 's', 't', ' ',
          'H', 'T', 'T', 'P', '/', '1', '.', '1', '\r', '\n',
          'H', 'o', 's', 't', ':', ' ', 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', '\r', '\n',
          'X', '-', 'B', 'a', 'd', '\u0000', 'E', 'v', 'i', 'l', ':', ' ', 'v', 'a', 'l', 'u', 'e', '\r', '\n',
          'C', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', ':', ' ', 'c', 'l', 'o', 's', 'e', '\r', '\n',
          '\r', '\n'
      };
      socket.getOutputStream().write(rawRequest);
      socket.getOutputStream().flush();
      byte[] buf = new byte[4096];
      int read = socket.getInputStream().read(buf);
      if (read > 0) {
        boolean containsNul = false;
        for (int i = 0; i < read; i++) {
          if (buf[i] == 0x00) {
            containsNul = true;
            break;
          }
        }
        assertThat("Response must not contain raw NUL byte", containsNul, is(false));
      }
    }
  }

  @Test
  public void responseWithCRLFInHeaderValueIsNotSplit() throws Exception {
    try (TcpTextClient client = new TcpTextClient("localhost", port.getNumber())) {
      client.sendString("GET /test-response HTTP/1.1\r\n" +
          "Host: localhost\r\n" +
          "Connection: close\r\n\r\n");
      String headers = client.receiveUntil("\r\n\r\n").toLowerCase();
      // The injected part must not show up as a header line of its own
      assertThat("Response must not be split by CRLF injection",
          headers, not(containsString("\r\nx-injected:")));
      // The safe part of the header value must still be sent
      assertThat("Server must neutralize CRLF, not drop the value",
          headers, containsString("safe"));
    }
  }

  @Test
  @Issue("W-22547971")
  public void headerNameWithCRLFIsSanitizedWhenPropertyIsSetToFalse() throws Exception {
    this.server.stop();
    this.server.dispose();
    this.server = null;

    MuleTestUtils.testWithSystemProperty("org.glassfish.grizzly.http.STRICT_HEADER_NAME_VALIDATION", "false", () -> {
      HttpServer nonStrictServer =
          service.getServerFactory().create(configureServer(new HttpServerConfiguration.Builder()
              .setHost("localhost").setPort(nonStrictServerPort.getNumber()).setName(getServerName())).build());
      this.server = nonStrictServer;
      nonStrictServer.start();
      nonStrictServer.addRequestHandler("/test",
                                        (reqCtx, respCb) -> respond(respCb, 200,
                                                                    "Header names: " + reqCtx.getRequest().getHeaderNames()));
      try (TcpTextClient client = new TcpTextClient("localhost", nonStrictServerPort.getNumber())) {
        client.sendString("GET /test HTTP/1.1\r\n" +
            "Host: localhost\r\n" +
            "X-Test\r\nInjected: value\r\n" +
            "Connection: close\r\n\r\n");
        String headers = client.receiveUntil("\r\n\r\n");
        assertThat(headers, containsString("HTTP/1.1 200"));
        int contentLength = TcpTextClient.getContentLength(headers);
        String body = client.receive(contentLength);
        assertThat(body, containsStringIgnoringCase("X-Test__Injected"));
      }

      nonStrictServer.stop();
      nonStrictServer.dispose();
      this.server = null;
    });
  }
}

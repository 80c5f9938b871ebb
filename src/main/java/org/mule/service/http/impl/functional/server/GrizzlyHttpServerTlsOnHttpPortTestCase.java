package org.mule.service.http.impl.functional.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.junit.Assert.assertThrows;

import io.qameta.allure.Issue;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.impl.service.HttpServiceImplementation;
import org.mule.tck.MuleTestUtils;
import org.mule.tck.junit4.rule.DynamicPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Regression test for W-22547971: a TLS ClientHello sent to an HTTP (non-TLS) port.
 *
 * <p>
 * Verifies that the server rejects the handshake promptly and keeps accepting new connections.
 */
public class GrizzlyHttpServerTlsOnHttpPortTestCase extends AbstractHttpServerTestCase {

  private static final Logger LOGGER = LoggerFactory.getLogger(GrizzlyHttpServerTlsOnHttpPortTestCase.class);

  @Rule
  public DynamicPort nonStrictServerPort = new DynamicPort("nonStrictServerPort");

  public GrizzlyHttpServerTlsOnHttpPortTestCase(String serviceName) {
    // Always loads HttpServiceImplementation; the serviceName argument is not used.
    super(HttpServiceImplementation.class.getName());
  }

  @Override
  protected String getServerName() {
    return "tls-on-http-port-test";
  }

  @Before
  public void setup() throws Exception {
    setUpServer();
  }

  @Test
  public void tlsClientHelloToHttpPortClosesConnectionPromptly() throws Exception {
    // Accepts any certificate, so a handshake failure comes from the plain-HTTP reply, not from
    // certificate checks.
    SSLContext sslContext = createTrustAllSslContext();
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket("localhost", port.getNumber())) {
      // Short timeout - the main check is the handshake duration
      sslSocket.setSoTimeout(5000);
      long start = System.currentTimeMillis();
      IOException e = assertThrows(IOException.class, sslSocket::startHandshake);
      long elapsed = System.currentTimeMillis() - start;
      LOGGER.warn("[TLS-on-HTTP] TLS handshake failed in {}ms: {}", elapsed, e.getMessage());

      // Handshake failure should be fast; the infinite loop would keep retrying
      assertThat("Server must reject TLS within 2 seconds (stuck in loop otherwise)",
                 elapsed < 2000, is(true));
    }
  }

  @Test
  public void serverStillAcceptsConnectionsAfterTlsAttempt() throws Exception {
    // First, send a TLS ClientHello attempt
    SSLContext sslContext = createTrustAllSslContext();
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    // A 2000 ms read timeout limits how long a stalled handshake can hold up the second half of
    // the test.
    try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket("localhost", port.getNumber())) {
      sslSocket.setSoTimeout(2000);
      try {
        sslSocket.startHandshake();
      } catch (IOException ignored) {
        // Expected
      }
    }

    // Now verify the server can still accept a regular TCP connection
    try (Socket socket = new Socket("localhost", port.getNumber())) {
      // The Socket constructor connects or throws, so reaching the assertion already shows the
      // accept succeeded.
      socket.setSoTimeout(5000);
      // Just verify the connection is accepted - don't need to read response
      assertThat("Server should still accept TCP connections after TLS attempt",
                 socket.isConnected(), is(true));
    }
  }

  @Test
  @Issue("W-22547971")
  public void tlsClientHelloWithNonStrictValidationDoesNotLoop() throws Exception {
    // The shared server is stopped and released first. The replacement is created inside the
    // property scope on its own dynamic port.
    this.server.stop();
    this.server.dispose();
    this.server = null;

    // The property name must match exactly, or the replacement server runs with default
    // validation.
    MuleTestUtils.testWithSystemProperty("org.glassfish.grizzly.http.STRICT_HEADER_NAME_VALIDATION", "false", () -> {
      HttpServer nonStrictServer =
          service.getServerFactory().create(configureServer(new HttpServerConfiguration.Builder()
              .setHost("localhost").setPort(nonStrictServerPort.getNumber()).setName(getServerName())).build());
      this.server = nonStrictServer;
      nonStrictServer.start();

      SSLContext sslContext = createTrustAllSslContext();
      SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

      try (SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket("localhost", nonStrictServerPort.getNumber())) {
        sslSocket.setSoTimeout(5000);
        long start = System.currentTimeMillis();
        IOException e = assertThrows(IOException.class, sslSocket::startHandshake);
        long elapsed = System.currentTimeMillis() - start;
        // As with strict validation, a reply must end the handshake long before the 5000 ms read
        // timeout, and the server must still accept connections afterwards.
        assertThat("Server must reject TLS within 2 seconds (stuck in loop otherwise)", elapsed, lessThan(2000L));
        LOGGER.warn("[TLS-on-HTTP][strict=false] TLS handshake failed in {}ms: {}",
                    elapsed, e.getMessage());
      }

      try (Socket socket = new Socket("localhost", nonStrictServerPort.getNumber())) {
        socket.setSoTimeout(2000);
        assertThat("Server should still accept connections",
                   socket.isConnected(), is(true));
      }

      // Reached only if every assertion above passes; otherwise tearDownServer() stops it.
      nonStrictServer.stop();
      nonStrictServer.dispose();
      this.server = null;
    });
  }

  protected static SSLContext createTrustAllSslContext() throws Exception {
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Null key managers means no client certificate. Null SecureRandom means the default source.
    sslContext.init(null, new TrustManager[] {new X509TrustManager() {

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {}

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {}

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    return sslContext;
  }
}

package org.mule.service.http.impl.service.server.grizzly;

import static org.glassfish.grizzly.http.HttpCodecFilter.DEFAULT_MAX_HTTP_PACKET_HEADER_SIZE;
import static org.glassfish.grizzly.http.HttpCodecFilter.STRICT_HEADER_NAME_VALIDATION_RFC_9110;
import static org.glassfish.grizzly.http.util.MimeHeaders.MAX_NUM_HEADERS_DEFAULT;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.http.HttpHeader;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpServerFilter;
import org.glassfish.grizzly.http.util.CookieHeaderParser;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.RequestHandler;

/**
 * An HTTP server on a Grizzly TCP transport that hands each request to the handler registered for
 * its path.
 */
public class GrizzlyHttpServer implements HttpServer {

  /**
   * Turns the strict check of header names on (the default) or off for the servers started after it
   * is set.
   */
  public static final String STRICT_HEADER_NAME_VALIDATION = "org.glassfish.grizzly.http.STRICT_HEADER_NAME_VALIDATION";

  private final HttpServerConfiguration configuration;
  private final Map<String, RequestHandler> requestHandlers = new ConcurrentHashMap<>();
  private TCPNIOTransport transport;

  public GrizzlyHttpServer(HttpServerConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public void start() throws IOException {
    Properties properties = new Properties(System.getProperties());
    properties.setProperty(STRICT_HEADER_NAME_VALIDATION_RFC_9110, System.getProperty(STRICT_HEADER_NAME_VALIDATION, "true"));
    transport = TCPNIOTransportBuilder.newInstance().build();
    transport.setProcessor(FilterChainBuilder.stateless()
        .add(new TransportFilter())
        // Grizzly's default chunking, header size and header counts, no keep-alive, and the header name check above
        .add(new HttpServerFilter(true, DEFAULT_MAX_HTTP_PACKET_HEADER_SIZE, null, null, null, MAX_NUM_HEADERS_DEFAULT,
                                  MAX_NUM_HEADERS_DEFAULT, properties) {

          // A request line whose method is no token, such as the start of a TLS ClientHello, gets a
          // 400 at once: with the header check off, its head would otherwise wait for an end that
          // never comes.
          @Override
          protected void onInitialLineParsed(HttpHeader httpHeader, FilterChainContext ctx) {
            if (!((HttpRequestPacket) httpHeader).getMethodDC().toString().chars().allMatch(CookieHeaderParser::isToken)) {
              throw new IllegalStateException("The request method is not a token");
            }
          }
        })
        .add(new GrizzlyRequestDispatcherFilter(requestHandlers))
        .build());
    transport.bind(configuration.getHost(), configuration.getPort());
    transport.start();
  }

  @Override
  public void stop() {
    try {
      transport.shutdownNow();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void dispose() {
    requestHandlers.clear();
    transport = null;
  }

  @Override
  public void addRequestHandler(String path, RequestHandler requestHandler) {
    requestHandlers.put(path, requestHandler);
  }
}

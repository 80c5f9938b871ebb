package org.mule.service.http.impl.util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A raw TCP client that sends and receives text, for talking to a server byte for byte. A read
 * that waits more than 5 seconds fails.
 */
public class TcpTextClient implements AutoCloseable {

  private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");

  private final Socket socket;
  private final InputStream in;
  private final OutputStream out;

  public TcpTextClient(String host, int port) throws IOException {
    socket = new Socket(host, port);
    socket.setSoTimeout(5000);
    in = socket.getInputStream();
    out = socket.getOutputStream();
  }

  public void sendString(String text) throws IOException {
    out.write(text.getBytes(ISO_8859_1));
    out.flush();
  }

  /**
   * Reads until what came ends with the delimiter, or the stream ends, and returns all of it.
   */
  public String receiveUntil(String delimiter) throws IOException {
    StringBuilder received = new StringBuilder();
    int b;
    while (!received.toString().endsWith(delimiter) && (b = in.read()) != -1) {
      received.append((char) b);
    }
    return received.toString();
  }

  /**
   * Reads the given number of bytes, or up to the end of the stream.
   */
  public String receive(int length) throws IOException {
    return new String(in.readNBytes(length), ISO_8859_1);
  }

  /**
   * @return the Content-Length of a response head, or -1 when it has none.
   */
  public static int getContentLength(String head) {
    Matcher matcher = CONTENT_LENGTH.matcher(head);
    return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}

/*
 * Stand-in for the host runtime's test kit: a rule that picks a free local port before each test.
 */
package org.mule.tck.junit4.rule;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;

public class DynamicPort extends ExternalResource {

  private int number;

  /**
   * @param name labels the port in the host's test kit; this stand-in does not use it.
   */
  public DynamicPort(String name) {}

  @Override
  protected void before() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      number = socket.getLocalPort();
    }
  }

  public int getNumber() {
    return number;
  }
}

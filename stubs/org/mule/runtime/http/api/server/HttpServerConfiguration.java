/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.server;

/**
 * Holds the host, port and name from its Builder, which checks nothing: unset values stay null, or
 * 0 for the port.
 */
public class HttpServerConfiguration {

  private final String host;
  private final int port;
  private final String name;

  private HttpServerConfiguration(String host, int port, String name) {
    this.host = host;
    this.port = port;
    this.name = name;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getName() {
    return name;
  }

  public static class Builder {

    private String host;
    private int port;
    private String name;

    public Builder setHost(String host) {
      this.host = host;
      return this;
    }

    public Builder setPort(int port) {
      this.port = port;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public HttpServerConfiguration build() {
      return new HttpServerConfiguration(host, port, name);
    }
  }
}

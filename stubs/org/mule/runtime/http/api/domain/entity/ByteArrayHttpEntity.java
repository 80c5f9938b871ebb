/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.domain.entity;

public class ByteArrayHttpEntity implements HttpEntity {

  private final byte[] content;

  public ByteArrayHttpEntity(byte[] content) {
    this.content = content;
  }

  @Override
  public byte[] getBytes() {
    return content;
  }
}

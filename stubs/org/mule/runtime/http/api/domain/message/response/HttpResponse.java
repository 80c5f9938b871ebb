/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
 * Holds a status code, headers and entity given to its Builder, which starts at status 200 with no
 * headers and an empty byte-array entity.
 */
public class HttpResponse {

  private final int statusCode;
  private final MultiMap<String, String> headers;
  private final HttpEntity entity;

  private HttpResponse(int statusCode, MultiMap<String, String> headers, HttpEntity entity) {
    this.statusCode = statusCode;
    this.headers = headers;
    this.entity = entity;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getStatusCode() {
    return statusCode;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }

  public HttpEntity getEntity() {
    return entity;
  }

  public static class Builder {

    private int statusCode = 200;
    private final MultiMap<String, String> headers = new MultiMap<>();
    private HttpEntity entity = new ByteArrayHttpEntity(new byte[0]);

    public Builder statusCode(int statusCode) {
      this.statusCode = statusCode;
      return this;
    }

    public Builder addHeader(String name, String value) {
      headers.put(name, value);
      return this;
    }

    public Builder entity(HttpEntity entity) {
      this.entity = entity;
      return this;
    }

    public HttpResponse build() {
      return new HttpResponse(statusCode, headers, entity);
    }
  }
}

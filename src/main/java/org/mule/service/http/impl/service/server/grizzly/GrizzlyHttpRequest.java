package org.mule.service.http.impl.service.server.grizzly;

import static java.util.Locale.ROOT;

import java.util.Collection;

import org.glassfish.grizzly.http.util.MimeHeaders;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * The request that handlers see: its header names in lower case, one entry per header line, with a
 * CR or LF in a name turned into '_'.
 */
public class GrizzlyHttpRequest implements HttpRequest {

  private final MultiMap<String, String> headers = new MultiMap<>();

  public GrizzlyHttpRequest(MimeHeaders mimeHeaders) {
    for (int i = 0; i < mimeHeaders.size(); i++) {
      headers.put(mimeHeaders.getName(i).toString().toLowerCase(ROOT).replaceAll("[\r\n]", "_"),
                  mimeHeaders.getValue(i).toString());
    }
  }

  @Override
  public MultiMap<String, String> getHeaders() {
    return headers;
  }

  @Override
  public Collection<String> getHeaderNames() {
    return headers.keySet();
  }

  @Override
  public boolean containsHeader(String headerName) {
    return headers.containsKey(headerName.toLowerCase(ROOT));
  }

  @Override
  public String getHeaderValue(String headerName) {
    return headers.get(headerName.toLowerCase(ROOT));
  }
}

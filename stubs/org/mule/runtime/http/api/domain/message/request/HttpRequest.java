/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.domain.message.request;

import java.util.Collection;

import org.mule.runtime.api.util.MultiMap;

public interface HttpRequest {

  MultiMap<String, String> getHeaders();

  Collection<String> getHeaderNames();

  boolean containsHeader(String headerName);

  String getHeaderValue(String headerName);
}

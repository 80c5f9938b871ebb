/*
 * Stand-in for the host runtime's HTTP service API: only the members that the project calls.
 */
package org.mule.runtime.http.api.domain.entity;

public interface HttpEntity {

  byte[] getBytes();
}

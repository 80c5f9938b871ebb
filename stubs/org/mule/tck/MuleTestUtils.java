/*
 * Stand-in for the host runtime's test kit: only the members that the project calls.
 */
package org.mule.tck;

public final class MuleTestUtils {

  private MuleTestUtils() {}

  public interface TestCallback {

    void run() throws Exception;
  }

  /**
   * Runs the callback with the system property set, then puts back the value it had before, or
   * clears it, even when the callback throws.
   */
  public static void testWithSystemProperty(String name, String value, TestCallback callback) throws Exception {
    String previous = System.setProperty(name, value);
    try {
      callback.run();
    } finally {
      if (previous == null) {
        System.clearProperty(name);
      } else {
        System.setProperty(name, previous);
      }
    }
  }
}

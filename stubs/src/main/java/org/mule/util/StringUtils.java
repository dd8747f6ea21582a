// Stand-in for the Mule 3 runtime API: string helpers.
package org.mule.util;

public class StringUtils {

  public static boolean isNotBlank(String text) {
    return text != null && !text.trim().isEmpty();
  }
}

// Stand-in for the API gateway runtime (Mule 3): helpers for message properties.
package com.garletia.gateway.message;

import java.util.Collection;

public class GatewayMessageUtils {

  /** The first value of a header given as a list or a comma-separated string, or null. */
  public static String extractFirstFromHeader(Object headerValue) {
    if (headerValue instanceof Collection) {
      Collection<?> values = (Collection<?>) headerValue;
      return values.isEmpty() ? null : extractFirstFromHeader(values.iterator().next());
    }
    return headerValue == null ? null : headerValue.toString().split(",")[0].trim();
  }
}

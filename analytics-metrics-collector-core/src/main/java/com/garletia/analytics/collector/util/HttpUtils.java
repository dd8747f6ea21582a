package com.garletia.analytics.collector.util;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class HttpUtils {
  public static final String HOST_HEADER = "host";
  public static final String X_FORWARD_IP_HEADER = "x-forwarded-for";
  public static final String X_FORWARD_PROTO_HEADER = "x-forwarded-proto";

  private HttpUtils() {
  }

  /**
   * Determines whether or not an HTTP response code is an error.
   *
   * @param statusCode the status code to check.
   * @return     whether or not it is an error.
   */
  public static boolean isErrorStatusCode(int statusCode) {
    // Redirects (3xx) count as success; 1xx and 400 up are errors.
    return statusCode < 200 || statusCode > 399;
  }

  @Nullable
  public static String parseHttpRemoteAddress(@Nullable String addr) {
    if (addr == null) {
      return null;
    }
    // /127.0.0.1:51642
    int end = addr.lastIndexOf(':');
    if (end < 0) {
      end = addr.length();
    }
    int start = addr.lastIndexOf('/', end);
    start = start >= 0 ? start + 1 : 0;
    // An empty host, as in "/:80", gives null.
    if (start < end) {
      return addr.substring(start, end);
    } else {
      return null;
    }
  }

  /**
   * The fixed part of an HTTP listener path, without its wildcard: "/api/*" gives "/api" and "/*"
   * gives "".
   */
  @Nullable
  public static String extractBasePath(@Nullable String listenerPath) {
    return StringUtils.removeEnd(StringUtils.removeEnd(listenerPath, "*"), "/");
  }
}

/*
 * Rewrites one dimension of each fact, named at construction, so that path segments holding
 * anything other than letters, hyphens or underscores become a single X. process edits the fact in
 * place and passes the same event on as a one-element collection, and events without that
 * dimension go through unchanged.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

/**
 * Sanitizes an URI path by replacing non-literal segments with a generic name, for example: /testing/greeting/154216830
 * becomes /testing/greeting/X This process isn't perfect, but reduces the risk of path explosion.
 */
public class PathTagSanitizer implements EventMapper<Fact, Fact> {

  public static final String SANITIZED_REPLACEMENT = "X";

  private String pathTagName;

  public PathTagSanitizer(String pathTagName) {
    this.pathTagName = pathTagName;
  }

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    Fact fact = event.getValue();
    String path = fact.getDimension(pathTagName);

    if (path != null) {
      fact.setDimension(pathTagName, sanitize(path));
    }
    return Collections.singleton(event);
  }

  /**
   * Splits on '/' and keeps every slash, including those around empty segments. Example:
   * "/api/v2//user_id/7a" gives "/api/X//user_id/X", because "v2" and "7a" hold digits and
   * "user_id" holds only letters and '_'. Character.isLetter also accepts non-ASCII letters, so
   * "café" is kept.
   */
  static String sanitize(String path) {
    if (path == null || path.length() == 0) {
      return path;
    }
    StringBuilder result = new StringBuilder(path.length());
    StringBuilder part = new StringBuilder();

    boolean nonDynamic = true;

    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      if ('/' == c) {
        if (part.length() > 0) {
          if (nonDynamic) {
            result.append(part);
          } else {
            result.append(SANITIZED_REPLACEMENT);
          }
          part.setLength(0);
          // Reset for each segment so that one dynamic segment does not mark the ones after it.
          nonDynamic = true;
        }
        result.append(c);
      } else {
        part.append(c);
        if (!Character.isLetter(c) && c != '-' && c != '_') {
          nonDynamic = false;
        }
      }
    }
    // The last segment has no trailing slash, so it is flushed here.
    if (part.length() > 0) {
      if (nonDynamic) {
        result.append(part);
      } else {
        result.append(SANITIZED_REPLACEMENT);
      }
    }

    return result.toString();
  }

}

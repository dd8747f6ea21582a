// Stand-in for the API gateway runtime (Mule 4): the client of the API platform. This stand-in records the analytics events it is
// posted and answers with the status it is set to (200, or e.g. 503 during an outage).
package com.garletia.mule.runtime.gw.client;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiPlatformClient {

  private final List<AnalyticsHttpEvent> posted = new CopyOnWriteArrayList<>();
  private volatile int status = 200;

  public void setStatus(int status) {
    this.status = status;
  }

  /** The platform's answer; the events are taken only with a 2xx status. */
  public int postAnalyticsEvents(List<AnalyticsHttpEvent> events) {
    if (status / 100 == 2) {
      posted.addAll(events);
    }
    return status;
  }

  public List<AnalyticsHttpEvent> getPostedEvents() {
    return posted;
  }
}

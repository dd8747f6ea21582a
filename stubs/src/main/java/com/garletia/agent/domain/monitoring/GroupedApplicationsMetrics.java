// Stand-in for the monitoring agent framework: the application metrics of one sampling, by application name.
package com.garletia.agent.domain.monitoring;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupedApplicationsMetrics {

  private final Map<String, ApplicationMetrics> metricsByApplicationName = new LinkedHashMap<>();

  public GroupedApplicationsMetrics(List<ApplicationMetrics> applications) {
    for (ApplicationMetrics application : applications) {
      metricsByApplicationName.put(application.getApplicationName(), application);
    }
  }

  public Map<String, ApplicationMetrics> getMetricsByApplicationName() {
    return metricsByApplicationName;
  }
}

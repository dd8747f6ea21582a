// Stand-in for the Mule 3 runtime API: the statistics of an application, one per flow.
package org.mule.management.stats;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllStatistics {

  private final List<FlowConstructStatistics> serviceStatistics = new CopyOnWriteArrayList<>();

  public void add(FlowConstructStatistics statistics) {
    serviceStatistics.add(statistics);
  }

  public Collection<FlowConstructStatistics> getServiceStatistics() {
    return serviceStatistics;
  }
}

// Stand-in for the Mule 3 runtime API: the statistics of one flow.
package org.mule.management.stats;

public class FlowConstructStatistics {

  private final String name;

  public FlowConstructStatistics(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}

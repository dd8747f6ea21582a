// Stand-in for the Mule 4 runtime API: the context of an event, shared by the events of one execution.
package org.mule.runtime.api.event;

public class EventContext {

  private final String id;

  public EventContext(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}

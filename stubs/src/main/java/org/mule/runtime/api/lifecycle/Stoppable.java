// Stand-in for the Mule 4 runtime API: a component the runtime stops.
package org.mule.runtime.api.lifecycle;

public interface Stoppable {

  void stop();
}

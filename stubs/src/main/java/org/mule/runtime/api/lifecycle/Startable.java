// Stand-in for the Mule 4 runtime API: a component the runtime starts.
package org.mule.runtime.api.lifecycle;

public interface Startable {

  void start();
}

// Stand-in for the Mule 4 runtime API: a component the runtime initialises once its dependencies are injected.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise();
}

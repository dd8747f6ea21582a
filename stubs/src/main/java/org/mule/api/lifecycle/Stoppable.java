// Stand-in for the Mule 3 runtime API: a component the runtime stops.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public interface Stoppable {

  void stop() throws MuleException;
}

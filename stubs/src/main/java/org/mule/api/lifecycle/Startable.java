// Stand-in for the Mule 3 runtime API: a component the runtime starts.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public interface Startable {

  void start() throws MuleException;
}

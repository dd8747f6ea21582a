// Stand-in for the Mule 3 runtime API: an object whose access the runtime checks per thread.
package org.mule.api;

public interface ThreadSafeAccess {

  void resetAccessControl();
}

// Stand-in for the Mule 4 runtime API: something that happened in an application, for its notification listeners.
package org.mule.runtime.api.notification;

public interface Notification {

  /** What happened. */
  interface Action {

    String getIdentifier();
  }
}

// Stand-in for the Mule 4 extension API (the host's SDK): what the host tells an operation about the running event.
package org.mule.runtime.extension.api.runtime.parameter;

public interface CorrelationInfo {

  String getEventId();
}

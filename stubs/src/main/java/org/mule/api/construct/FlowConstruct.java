// Stand-in for the Mule 3 runtime API: a flow of an application.
package org.mule.api.construct;

public interface FlowConstruct {

  String getName();
}

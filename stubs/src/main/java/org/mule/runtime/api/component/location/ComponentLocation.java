// Stand-in for the Mule 4 runtime API: where a component is in an application, e.g. "orders-flow/processors/1".
package org.mule.runtime.api.component.location;

import org.mule.runtime.api.component.TypedComponentIdentifier;

public class ComponentLocation {

  private final String location;
  private final String rootContainerName;
  private final TypedComponentIdentifier componentIdentifier;

  public ComponentLocation(String location, String rootContainerName, TypedComponentIdentifier componentIdentifier) {
    this.location = location;
    this.rootContainerName = rootContainerName;
    this.componentIdentifier = componentIdentifier;
  }

  public String getLocation() {
    return location;
  }

  /** The flow the component is in. */
  public String getRootContainerName() {
    return rootContainerName;
  }

  public TypedComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }
}

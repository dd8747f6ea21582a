// Stand-in for the Mule 4 runtime API: the identifier of a component in its location.
package org.mule.runtime.api.component;

public class TypedComponentIdentifier {

  private final ComponentIdentifier identifier;

  public TypedComponentIdentifier(ComponentIdentifier identifier) {
    this.identifier = identifier;
  }

  public ComponentIdentifier getIdentifier() {
    return identifier;
  }
}

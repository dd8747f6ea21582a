// Stand-in for the Mule 4 runtime API: the namespace and name of a component, e.g. http:request.
package org.mule.runtime.api.component;

public class ComponentIdentifier {

  private final String namespace;
  private final String name;

  public ComponentIdentifier(String namespace, String name) {
    this.namespace = namespace;
    this.name = name;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }
}

// Stand-in for the Mule 4 runtime API: the type of an error, e.g. HTTP:UNAUTHORIZED.
package org.mule.runtime.api.message;

public class ErrorType {

  private final String namespace;
  private final String identifier;

  public ErrorType(String namespace, String identifier) {
    this.namespace = namespace;
    this.identifier = identifier;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getIdentifier() {
    return identifier;
  }
}

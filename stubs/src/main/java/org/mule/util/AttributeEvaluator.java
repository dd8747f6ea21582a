// Stand-in for the Mule 3 runtime API: an attribute of a processor, an expression or a plain value.
package org.mule.util;

public class AttributeEvaluator {

  private final String rawValue;

  public AttributeEvaluator(String rawValue) {
    this.rawValue = rawValue;
  }

  public String getRawValue() {
    return rawValue;
  }
}

// Stand-in for the Mule 4 runtime API: the version of the runtime, which for this stand-in is a Mule 4.4.0.
package org.mule.runtime.core.api.config;

public class MuleManifest {

  private static final String PRODUCT_VERSION = "4.4.0";

  public static String getProductVersion() {
    return PRODUCT_VERSION;
  }
}

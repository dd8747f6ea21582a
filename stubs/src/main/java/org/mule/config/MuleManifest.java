// Stand-in for the Mule 3 runtime API: the version of the runtime, which for this stand-in is a Mule 3.9.1.
package org.mule.config;

public class MuleManifest {

  private static final String PRODUCT_VERSION = "3.9.1";

  public static String getProductVersion() {
    return PRODUCT_VERSION;
  }
}

// Stand-in for the API gateway runtime (Mule 4): the base of the gateway's core extensions, which checks that the gateway is
// entitled (licensed) to run them. This stand-in has no entitlement to grant: extensionLoaded()
// always answers false.
package com.garletia.mule.runtime.gw.extension;

import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentListener;

public abstract class GatewayEntitledCoreExtension implements DeploymentListener {

  protected ArtifactClassLoader containerClassLoader;

  public void setContainerClassLoader(ArtifactClassLoader containerClassLoader) {
    this.containerClassLoader = containerClassLoader;
  }

  protected boolean extensionLoaded() {
    System.err.println(getClass().getName() + ": the gateway is not entitled to run this extension");
    return false;
  }

  /** Whether the gateway is connected to the platform: the property anypoint.platform.offline is not true. */
  protected boolean onlineMode() {
    return !Boolean.getBoolean("anypoint.platform.offline");
  }

  public abstract void stop();

  public abstract void dispose();
}

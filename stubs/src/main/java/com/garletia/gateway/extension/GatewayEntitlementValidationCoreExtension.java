// Stand-in for the API gateway runtime (Mule 3): the base of the gateway's core extensions, which checks that the gateway is
// entitled (licensed) to run them. This stand-in has no entitlement to grant: the check always
// refuses, so extensionLoaded stays false.
package com.garletia.gateway.extension;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.module.launcher.DeploymentServiceAware;

public abstract class GatewayEntitlementValidationCoreExtension implements DeploymentServiceAware {

  protected boolean extensionLoaded;

  protected GatewayEntitlementValidationCoreExtension() {
    extensionLoaded = false;
    System.err.println(getClass().getName() + ": the gateway is not entitled to run this extension; it stays disabled");
  }

  public abstract String getName();

  public abstract void initialiseCoreExtension() throws InitialisationException;

  public abstract void start() throws MuleException;

  public abstract void stop() throws MuleException;

  public abstract void dispose();
}

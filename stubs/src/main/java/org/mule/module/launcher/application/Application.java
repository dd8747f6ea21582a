// Stand-in for the Mule 3 runtime API: a deployed application and its context.
package org.mule.module.launcher.application;

import org.mule.api.MuleContext;

public class Application {

  private final String artifactName;
  private final MuleContext muleContext;

  public Application(String artifactName, MuleContext muleContext) {
    this.artifactName = artifactName;
    this.muleContext = muleContext;
  }

  public String getArtifactName() {
    return artifactName;
  }

  public MuleContext getMuleContext() {
    return muleContext;
  }
}

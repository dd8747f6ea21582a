// Stand-in for the Mule 4 runtime API: a listener of the deployments of applications (and domains).
package org.mule.runtime.module.deployment.api;

public interface DeploymentListener {

  default void onDeploymentSuccess(String artifactName) {
  }

  default void onUndeploymentStart(String artifactName) {
  }
}

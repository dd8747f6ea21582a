// Stand-in for the Mule 4 runtime API: a listener of the deployments of applications (and domains).
package org.mule.runtime.module.deployment.api;

import org.mule.runtime.api.config.custom.CustomizationService;

public interface DeploymentListener {

  default void onArtifactCreated(String artifactName, CustomizationService customizationService) {
  }

  default void onDeploymentSuccess(String artifactName) {
  }

  default void onUndeploymentStart(String artifactName) {
  }
}

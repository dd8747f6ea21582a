// Stand-in for the Mule 3 runtime API: a listener of the deployments of applications (and domains).
package org.mule.module.launcher;

import org.mule.api.MuleContext;

/**
 * Empty default bodies in this stub; Mule 3 leaves these methods abstract and supplies empty ones
 * in AbstractDeploymentListener.
 */
public interface DeploymentListener {

  default void onDeploymentStart(String artifactName) {
  }

  default void onDeploymentSuccess(String artifactName) {
  }

  default void onDeploymentFailure(String artifactName, Throwable cause) {
  }

  default void onUndeploymentStart(String artifactName) {
  }

  default void onUndeploymentSuccess(String artifactName) {
  }

  default void onUndeploymentFailure(String artifactName, Throwable cause) {
  }

  default void onMuleContextCreated(String artifactName, MuleContext context) {
  }

  default void onMuleContextInitialised(String artifactName, MuleContext context) {
  }

  default void onMuleContextConfigured(String artifactName, MuleContext context) {
  }
}

// Stand-in for the Mule 4 runtime API: a component the runtime hands its deployment service to.
package org.mule.runtime.module.deployment.api;

public interface DeploymentServiceAware {

  void setDeploymentService(DeploymentService deploymentService);
}

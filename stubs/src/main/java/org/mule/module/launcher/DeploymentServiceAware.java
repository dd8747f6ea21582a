// Stand-in for the Mule 3 runtime API: a component the runtime hands its deployment service to.
package org.mule.module.launcher;

public interface DeploymentServiceAware {

  void setDeploymentService(DeploymentService deploymentService);
}

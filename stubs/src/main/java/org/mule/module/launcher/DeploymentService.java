// Stand-in for the Mule 3 runtime API: deploys and undeploys applications and domains, telling its listeners.
package org.mule.module.launcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.api.MuleContext;
import org.mule.module.launcher.application.Application;

public class DeploymentService {

  private final List<Application> applications = new CopyOnWriteArrayList<>();
  private final List<DeploymentListener> listeners = new CopyOnWriteArrayList<>();
  private final List<DeploymentListener> domainListeners = new CopyOnWriteArrayList<>();

  public void addDeploymentListener(DeploymentListener listener) {
    listeners.add(listener);
  }

  public void addDomainDeploymentListener(DeploymentListener listener) {
    domainListeners.add(listener);
  }

  public List<Application> getApplications() {
    return applications;
  }

  public Application findApplication(String name) {
    for (Application application : applications) {
      if (application.getArtifactName().equals(name)) {
        return application;
      }
    }
    return null;
  }

  /**
   * Listeners never get onDeploymentFailure here, since nothing can fail; in Mule 3,
   * DeploymentService is an interface, and the runtime's deployer reports failed deployments to
   * listeners.
   */
  public void deploy(Application application) {
    for (DeploymentListener listener : listeners) {
      listener.onDeploymentStart(application.getArtifactName());
      listener.onMuleContextCreated(application.getArtifactName(), application.getMuleContext());
    }
    applications.add(application);
    for (DeploymentListener listener : listeners) {
      listener.onDeploymentSuccess(application.getArtifactName());
    }
  }

  public void undeploy(String name) {
    for (DeploymentListener listener : listeners) {
      listener.onUndeploymentStart(name);
    }
    applications.remove(findApplication(name));
    for (DeploymentListener listener : listeners) {
      listener.onUndeploymentSuccess(name);
    }
  }

  public void deployDomain(String name, MuleContext context) {
    for (DeploymentListener listener : domainListeners) {
      listener.onMuleContextCreated(name, context);
    }
  }
}

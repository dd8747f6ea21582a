// Stand-in for the Mule 4 runtime API: deploys and undeploys applications, telling its listeners.
package org.mule.runtime.module.deployment.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.deployment.model.api.application.Application;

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

  public void removeDeploymentListener(DeploymentListener listener) {
    listeners.remove(listener);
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
   * Listeners hear only of success here; the Mule 4 runtime also calls onArtifactCreated while
   * creating an application, which this stub never does.
   */
  public void deploy(Application application) {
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
  }
}

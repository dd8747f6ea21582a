// Stand-in for the Mule 4 runtime API: a deployed application: its registry, class loader and policies.
package org.mule.runtime.deployment.model.api.application;

import org.mule.runtime.api.artifact.Registry;

/**
 * Mule's Application is an interface; this stub class fixes all its values at construction.
 */
public class Application {

  private final String artifactName;
  private final Registry registry;
  private final ClassLoader regionClassLoader;
  private final ApplicationPolicyManager policyManager = new ApplicationPolicyManager();

  public Application(String artifactName, Registry registry, ClassLoader regionClassLoader) {
    this.artifactName = artifactName;
    this.registry = registry;
    this.regionClassLoader = regionClassLoader;
  }

  public String getArtifactName() {
    return artifactName;
  }

  public Registry getRegistry() {
    return registry;
  }

  public ClassLoader getRegionClassLoader() {
    return regionClassLoader;
  }

  public ApplicationPolicyManager getPolicyManager() {
    return policyManager;
  }
}

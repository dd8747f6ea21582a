// Stand-in for the Mule 4 runtime API: the class loader of an artifact, here the container's.
package org.mule.runtime.module.artifact.api.classloader;

public class ArtifactClassLoader {

  private final ClassLoader classLoader;

  public ArtifactClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }
}

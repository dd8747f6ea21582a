// Stand-in for the API gateway runtime (Mule 4): chooses the logging configuration by the class loader of the artifact being set up.
package com.garletia.mule.runtime.gw.logging;

public class LoggingClassLoaderSelector {

  private static volatile ClassLoader classLoader;

  public static void initialise(ClassLoader artifactClassLoader) {
    classLoader = artifactClassLoader;
  }

  public static ClassLoader getClassLoader() {
    return classLoader;
  }
}

// Stand-in for the API gateway runtime (Mule 3): a logger of a class within an application, here a plain standard-error log.
package com.garletia.gateway.logging;

import org.apache.commons.logging.impl.SimpleLog;

public class ArtifactAwareLogger extends SimpleLog {

  public ArtifactAwareLogger(Class<?> type, ClassLoader artifactClassLoader) {
    super(type.getName());
  }
}

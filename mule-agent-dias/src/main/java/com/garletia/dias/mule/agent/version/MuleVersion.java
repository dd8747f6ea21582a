/*
 * Holds the agent version for the run in the shared MuleAgentVersionSingleton. detect reads the
 * mule-core jar version in the Mule lib directory, maps it through MuleAgentVersion.detect and
 * stores it, and version reads it back, so detect must run before any call to version.
 */
package com.garletia.dias.mule.agent.version;

import com.garletia.dias.util.Version;

import static com.garletia.dias.mule.VersionPatterns.MULE_CORE_FILE_PATTERN;
import static com.garletia.dias.mule.agent.version.MuleAgentVersionSingleton.INSTANCE;
import static com.garletia.dias.util.MuleHomePath.getMuleLibPath;

public class MuleVersion {

  private static MuleAgentVersionSingleton muleVersion = INSTANCE;

  public static MuleAgentVersion version() {
    return muleVersion.getVersion();
  }

  public static void detect() {
    MuleAgentVersion version = MuleAgentVersion.detect(Version.create(getMuleLibPath("").toFile(), MULE_CORE_FILE_PATTERN, "Cannot detect Mule Version"));
    muleVersion.setVersion(version);
  }

}

/*
 * Reads the agent API jar version from the detected Mule's agent plugin directory and returns true
 * for e.g. 1.11 or 2.1, false for 1.12, 2.2 or 3.0.
 */
package com.garletia.dias.mule.agent;

import com.garletia.dias.mule.agent.version.MuleVersion;
import com.garletia.dias.util.Version;

import static com.garletia.dias.mule.VersionPatterns.MULE_AGENT_API_FILE_PATTERN;

public class MuleAgentSetup {

    public static boolean isTrustStore() {
        Version version = Version.create(MuleVersion.version().getAgentPluginPath().toFile(), MULE_AGENT_API_FILE_PATTERN, "Cannot detect mule agent setup version.");
        return version.getMajor() <= 1 && version.getMinor() < 12 || version.getMajor() == 2 && version.getMinor() < 2;
    }
}

package com.garletia.dias.mule.agent.version;

/**
 * Holds the agent version that MuleVersion.detect() found; null before detection.
 */
public enum MuleAgentVersionSingleton {

    INSTANCE;

    private MuleAgentVersion version;

    public MuleAgentVersion getVersion() {
        return version;
    }

    public void setVersion(MuleAgentVersion version) {
        this.version = version;
    }
}

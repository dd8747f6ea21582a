/*
 * Maps each supported Mule major version to where its agent plugin and unified agent jars live and
 * which collector jar name pattern it uses. detect picks the first constant whose supports accepts
 * the parsed Mule version. getAgentAMFile and getLibTarget use the stored pattern and paths to
 * find the source jar and its copy destination.
 */
package com.garletia.dias.mule.agent.version;

import com.garletia.dias.util.MuleHomePath;
import com.garletia.dias.util.Version;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static com.garletia.dias.mule.VersionPatterns.ANALYTICS_METRICS_COLLECTOR_3_PATTERN;
import static com.garletia.dias.mule.VersionPatterns.ANALYTICS_METRICS_COLLECTOR_4_PATTERN;
import static java.util.Objects.requireNonNull;

public enum MuleAgentVersion {

    /**
     * For Mule 3 the unified agent goes into the plugin's modules subdirectory; Mule 4 uses the
     * plugin path for both.
     */
    MULE_3(MuleHomePath.getMule3AgentPluginPath(""),
            MuleHomePath.getMule3AgentPluginPath("modules"),
            ANALYTICS_METRICS_COLLECTOR_3_PATTERN)
    {
        @Override
        public boolean supports(Version v) {
            return v.getMajor() == 3;
        }
    },
    MULE_4(MuleHomePath.getMule4AgentPluginPath(),
            MuleHomePath.getMule4AgentPluginPath(),
            ANALYTICS_METRICS_COLLECTOR_4_PATTERN)
    {
        @Override
        public boolean supports(Version v) {
            return v.getMajor() == 4;
        }
    };

    private final Path agentPluginPath;
    private final Path unifiedAgentPath;
    private final String unifiedAgentNamePattern;

    MuleAgentVersion(Path agentPluginPath, Path unifiedAgentPath, String unifiedAgentNamePattern) {
        this.agentPluginPath = agentPluginPath;
        this.unifiedAgentPath = unifiedAgentPath;
        this.unifiedAgentNamePattern = unifiedAgentNamePattern;
    }

    abstract boolean supports(Version v);

    public String getUnifiedAgentNamePattern() { return unifiedAgentNamePattern; }

    public Path getAgentPluginPath() {
        return agentPluginPath;
    }

    public Path getUnifiedAgentPath() {
        return unifiedAgentPath;
    }

    /**
     * Lists the AM lib directory and returns the first name matching this constant's pattern, in
     * whatever order listFiles gives. requireNonNull throws if the directory cannot be listed, and
     * no match throws IllegalArgumentException.
     */
    public File getAgentAMFile() {
        File libDirectory = MuleHomePath.getAMLibPath("").toFile();
        return Arrays.stream(requireNonNull(libDirectory.listFiles((dir, name) ->
                name.matches(this.getUnifiedAgentNamePattern()))))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Agent file not found"));
    }

    /**
     * Calls getAgentAMFile again, so the lib directory is listed anew; the result is the unified
     * agent path joined with the source jar's name.
     */
    public Path getLibTarget() {
        return Paths.get(getUnifiedAgentPath().toString(), getAgentAMFile().getName());
    }

    /**
     * Only the major number decides: 3.9.5 gives MULE_3, 4.4.0 gives MULE_4, and 5.0 throws
     * IllegalArgumentException.
     */
    public static MuleAgentVersion detect(Version version) {
        return Arrays.stream(MuleAgentVersion.values())
                .filter(agentVersion -> agentVersion.supports(version))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("No am agent support for Mule version '%s'", version)));
    }

}

/*
 * Installs the agent jar for the detected Mule version into that version's unified agent
 * directory. copyAgentJar creates the directory if it is absent and deletes any collector and dias
 * agent jars already there. It then copies the matching jar from the AM lib directory into it,
 * replacing a file of the same name. MuleVersion.detect must have run before copyAgentJar.
 */
package com.garletia.dias.mule.agent.unified;

import com.garletia.dias.mule.agent.version.MuleAgentVersion;
import com.garletia.dias.mule.agent.version.MuleVersion;
import com.garletia.dias.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static com.garletia.dias.mule.VersionPatterns.ANALYTICS_METRICS_COLLECTOR_PATTERN;
import static com.garletia.dias.mule.VersionPatterns.MULE_AGENT_DIAS_PATTERN;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public class AgentInstaller {

    public void copyAgentJar() throws IOException {
        MuleAgentVersion muleVersion = MuleVersion.version();

        File muleDirectory = muleVersion.getUnifiedAgentPath().toFile();
        if (!muleDirectory.exists()) {
            FileUtils.createDir(muleDirectory);
        }

        // Deleting before copying matters: the copied analytics-metrics-collector-mule3 or mule4
        // jar also matches the collector pattern, so the reverse order would remove the fresh
        // copy.
        deleteOldVersions(muleDirectory);
        copyCurrentVersion(muleVersion);
    }

    private void copyCurrentVersion(MuleAgentVersion version) throws IOException {
        Files.copy(version.getAgentAMFile().toPath(), version.getLibTarget(), REPLACE_EXISTING);
    }

    private void deleteOldVersions(File muleDirectory) {
        FileUtils.deleteAgentFiles(muleDirectory, ANALYTICS_METRICS_COLLECTOR_PATTERN);
        FileUtils.deleteAgentFiles(muleDirectory, MULE_AGENT_DIAS_PATTERN);
    }
}

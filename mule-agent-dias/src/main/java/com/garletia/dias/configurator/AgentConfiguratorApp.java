/*
 * Command-line entry point that installs and registers the agent for a Mule home given as the
 * first argument. It loads the installer messages and checks that the argument names an existing
 * directory, then sets it as the muleHome system property. It then detects the Mule version,
 * copies the agent jar and pushes the configuration, in that order, because the later steps read
 * the version that detection stores. Failures are logged, not rethrown.
 */
package com.garletia.dias.configurator;

import com.garletia.dias.ex.AgentConfiguratorException;
import com.garletia.dias.mule.agent.unified.AgentInstaller;
import com.garletia.dias.mule.agent.version.MuleVersion;
import com.garletia.dias.util.ConsoleLogger;
import com.garletia.dias.util.ExceptionUtils;
import com.garletia.dias.util.InstallerMessages;

import java.io.File;
import java.io.IOException;

public class AgentConfiguratorApp {


    public static void main(String[] args) throws IOException {
        // Runs first because every error path below logs through InstallerMessages.
        InstallerMessages.loadMessages();

        if (args.length > 0) {
            File file = new File(args[0]);

            if (file.isDirectory()) {
                System.getProperties().setProperty("muleHome", args[0]);

                try {

                    MuleVersion.detect();
                    AgentInstaller agentInstaller = new AgentInstaller();
                    agentInstaller.copyAgentJar();
                    AgentConfigurator agentConfigurator = new AgentConfigurator();
                    agentConfigurator.pushConfiguration();
                } catch (AgentConfiguratorException e) {
                    ConsoleLogger.error(e.getMessage());
                } catch (Exception e) {
                    ConsoleLogger.error(InstallerMessages.unexpectedError() + "\n\tException: " + ExceptionUtils.restrictStackTrace(e));
                }
            } else {
                ConsoleLogger.error(InstallerMessages.noMuleHomeProvidedMessage());
            }
        } else {
            ConsoleLogger.error(InstallerMessages.notProvidedMuleHome());
        }
    }
}

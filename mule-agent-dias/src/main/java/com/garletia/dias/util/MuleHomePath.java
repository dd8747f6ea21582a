/*
 * Builds paths under the Mule home directory named by the system property "muleHome". Each getter
 * joins fixed segments onto that root without touching the disk, except getMuleLibPath, which also
 * requires the file to exist. If the property is unset, Paths.get receives a null first segment
 * and throws. findPath turns that failure, or a nonexistent file, into an empty result, which
 * getMuleLibPath reports as AgentConfiguratorException.
 */
package com.garletia.dias.util;

import com.garletia.dias.ex.AgentConfiguratorException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Resolves paths inside the Mule home directory.
 */
public class MuleHomePath {

    private static String getMuleHome() {
        return System.getProperty("muleHome");
    }

    public static Path getConfigPath(String file) {
        return Paths.get(getMuleHome(), "conf", file);
    }

    public static Path getMule3AgentPluginPath(String file) {
        return Paths.get(getMuleHome(), "plugins", "mule-agent-plugin", "lib", file);
    }

    /**
     * Returns the lib directory itself rather than a file within it.
     */
    public static Path getMule4AgentPluginPath(){
        return Paths.get(getMuleHome(), "server-plugins", "mule-agent-plugin", "lib");
    }

    public static Path getAMLibPath(String file) {
        return Paths.get(getMuleHome(), "am", "lib", file);
    }

    public static Path getAMConfigPath(String file) {
        return Paths.get(getMuleHome(), "am", "config", file);
    }

    public static Path getMuleLibPath(String file) {
        return findPath(getMuleHome(), "lib", "mule", file)
                .orElseThrow(() -> new AgentConfiguratorException(InstallerMessages.invalidMuleLibPath()));
    }

    private static Optional<Path> findPath(String first, String... more) {
        try {
            // Any exception from building the path, including a null home, yields empty rather
            // than propagating.
            return Optional.ofNullable(Paths.get(first, more))
                    .filter(path -> path.toFile().exists());
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}

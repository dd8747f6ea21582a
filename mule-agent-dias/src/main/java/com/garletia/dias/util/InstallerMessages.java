package com.garletia.dias.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The texts the installer shows to the user, read from installer-messages.properties (one key per
 * method name). loadMessages() must run before any of them is asked for.
 */
public final class InstallerMessages {

    private static final String RESOURCE = "installer-messages.properties";
    private static final Properties MESSAGES = new Properties();

    private InstallerMessages() {
    }

    public static void loadMessages() throws IOException {
        try (InputStream in = InstallerMessages.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException(RESOURCE + " not found");
            }
            MESSAGES.load(in);
        }
    }

    public static String unexpectedError() {
        return MESSAGES.getProperty("unexpectedError");
    }

    public static String noMuleHomeProvidedMessage() {
        return MESSAGES.getProperty("noMuleHomeProvidedMessage");
    }

    public static String notProvidedMuleHome() {
        return MESSAGES.getProperty("notProvidedMuleHome");
    }

    public static String agentConfigPropertyMissing() {
        return MESSAGES.getProperty("agentConfigPropertyMissing");
    }

    public static String proxyConfigMissing() {
        return MESSAGES.getProperty("proxyConfigMissing");
    }

    public static String agentConfigSuccessfully() {
        return MESSAGES.getProperty("agentConfigSuccessfully");
    }

    public static String unauthorized() {
        return MESSAGES.getProperty("unauthorized");
    }

    public static String invalidMuleLibPath() {
        return MESSAGES.getProperty("invalidMuleLibPath");
    }
}

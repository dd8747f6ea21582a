/*
 * Reads the key store password from the agent YAML, opens the JKS with it, and exports the first
 * key entry its aliases yield: the whole certificate chain goes into one file and the private key
 * into the other, both as PEM text. The same password unlocks both the store and the key.
 */
package com.garletia.dias.mule.agent;

import com.garletia.dias.util.ConsoleLogger;
import com.garletia.dias.util.MuleHomePath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Optional;

/**
 * Exports the agent's key entry of conf/mule-agent.jks as PEM files in the collector's config
 * folder, am/config/mule-agent.crt (the certificate chain) and am/config/mule-agent.key (the
 * PKCS#8 private key), so the collector presents the agent's identity. The key store password is
 * keyStorePassword of conf/mule-agent.yml.
 */
public class CertificateProcessor {

    private static final String CERTIFICATE_FILE = "mule-agent.crt";
    private static final String KEY_FILE = "mule-agent.key";

    /**
     * Failures are reported and leave the files of the previous run in place.
     */
    public void processCertificates() {
        // Read, load and export failures of type IOException or GeneralSecurityException end in
        // the single catch at the bottom; other exceptions propagate.
        try {
            String agentConfig = new String(Files.readAllBytes(MuleHomePath.getConfigPath("mule-agent.yml")));
            Optional<String> keyStorePassword = new MuleAgentConfig(agentConfig).getKeyStorePassword();
            if (!keyStorePassword.isPresent()) {
                ConsoleLogger.error("keyStorePassword is not set in mule-agent.yml, certificates not processed.");
                return;
            }
            char[] password = keyStorePassword.get().toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = Files.newInputStream(MuleHomePath.getConfigPath("mule-agent.jks"))) {
                keyStore.load(in, password);
            }
            // Trusted-certificate entries are skipped; the first key entry found is exported and
            // the method returns, so any later key entries are ignored.
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    StringBuilder chain = new StringBuilder();
                    for (Certificate certificate : keyStore.getCertificateChain(alias)) {
                        chain.append(pem("CERTIFICATE", certificate.getEncoded()));
                    }
                    // The chain file is written before the key file, and each write replaces an
                    // existing file of that name.
                    write(CERTIFICATE_FILE, chain.toString());
                    write(KEY_FILE, pem("PRIVATE KEY", keyStore.getKey(alias, password).getEncoded()));
                    ConsoleLogger.info("Certificate and key of '" + alias + "' written to " + MuleHomePath.getAMConfigPath(""));
                    return;
                }
            }
            // Reached when no alias is a key entry, including when the store is empty.
            ConsoleLogger.error("mule-agent.jks holds no key entry, certificates not processed.");
        } catch (IOException | GeneralSecurityException e) {
            ConsoleLogger.error("Certificates not processed: " + e);
        }
    }

    /**
     * The MIME encoder breaks base64 into 64-character lines joined by newlines with no trailing
     * one, hence the explicit newline before END; for example, a 100-byte DER gives 136 characters
     * in lines of 64, 64 and 8.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /**
     * Throws an IOException, reported by the caller's catch, if the collector config folder does
     * not exist; US-ASCII is enough because PEM text holds only base64 and header characters.
     */
    private static void write(String file, String content) throws IOException {
        Path path = MuleHomePath.getAMConfigPath(file);
        Files.write(path, content.getBytes(StandardCharsets.US_ASCII));
    }
}

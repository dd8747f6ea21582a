package com.garletia.dias.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers of a trust store file. A null password opens the store without checking its
 * integrity.
 */
public class TrustManager {

    private final KeyStore trustStore;
    private final TrustManagerFactory factory;

    public TrustManager(String trustStoreType) throws KeyStoreException, NoSuchAlgorithmException {
        this.trustStore = KeyStore.getInstance(trustStoreType);
        this.factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    }

    public void init(String trustStorePath, String password) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        try (InputStream in = Files.newInputStream(Paths.get(trustStorePath))) {
            trustStore.load(in, password == null ? null : password.toCharArray());
        }
        factory.init(trustStore);
    }

    public javax.net.ssl.TrustManager[] getTrustManagers() {
        return factory.getTrustManagers();
    }
}

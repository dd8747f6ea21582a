package com.garletia.dias.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

/**
 * The key managers of a key store file, whose keys share the store's password.
 */
public class KeyManager {

    private final KeyStore keyStore;
    private final KeyManagerFactory factory;

    public KeyManager(String keyStoreType) throws KeyStoreException, NoSuchAlgorithmException {
        this.keyStore = KeyStore.getInstance(keyStoreType);
        this.factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    }

    public void init(String keyStorePath, String password) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        try (InputStream in = Files.newInputStream(Paths.get(keyStorePath))) {
            keyStore.load(in, password.toCharArray());
        }
        factory.init(keyStore, password.toCharArray());
    }

    public javax.net.ssl.KeyManager[] getKeyManagers() {
        return factory.getKeyManagers();
    }
}

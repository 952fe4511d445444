package com.jalmenex.life.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust manager that inspects existing key stores when checking servers and clients.
 * <ul>
 * <li>Default trust managers are initialized with the default Java certificate authorities.</li>
 * </ul>
 * <p>You can set the "com.jalmenex.life.truststore.file" and "com.jalmenex.life.truststore.password" system properties
 * to specify an external trust store, which is simply used as an additional trust store.</p>
 *
 */
public class DynamicTrustManager extends AbstractTrustManager {
    
    private static final Logger log = LoggerFactory.getLogger(DynamicTrustManager.class);

    public DynamicTrustManager() {
        this(true, true);
    }
    
    /**
     * Creates a trust manager.
     * @param includeJavaDefaults Whether to use the default Java certificates initially.
     * @param loadLifeTrustStore Whether to load a custom keystore as specified in the system properties.
     */
    public DynamicTrustManager(boolean includeJavaDefaults, boolean loadLifeTrustStore) {
        // Without the Java defaults the list starts empty, so every check fails unless a trust
        // store gets added.
        super(includeJavaDefaults ? getTrustManagers(null) : null);
        if(loadLifeTrustStore) {
            String tsFile = System.getProperty("com.jalmenex.life.truststore.file");
            String tsPass = System.getProperty("com.jalmenex.life.truststore.password");
            // An unset or empty file property skips loading. An unset password loads the store
            // without an integrity check.
            if((tsFile != null) && (tsFile.length() > 0)) {
                try {
                    File file = new File(tsFile);
                    // An existing file is read directly; any other value is parsed as a URI and
                    // opened as a URL.
                    if(file.isFile()) {
                        addTrustStore(file, tsPass);
                    } else {
                        addTrustStore(new URI(tsFile).toURL(), tsPass);
                    }
                }
                catch (Exception exn) {
                    // Errors are logged, not thrown, so construction still succeeds with only the
                    // default trust managers, or none at all.
                    log.error("Failed to load custom trust store from {}", tsFile, exn);
                }
            }
        }
    }
    
    /**
     * Adds a trust store file.
     * @param trustStoreFile The trust store file.
     * @param password The file's password.
     * @throws GeneralSecurityException If a security error occurs.
     * @throws IOException If some IO error occurs.
     */
    public void addTrustStore(File trustStoreFile, String password) throws GeneralSecurityException, IOException {
        // The stream is closed in finally, also when loading fails.
        FileInputStream trustStream = new FileInputStream(trustStoreFile);
        try {
            addTrustStore(trustStream, password);
        }
        finally {
            trustStream.close();
        }
    }
    
    /**
     * Adds a trust store from a URL.
     * @param trustStore The trust store.
     * @param password The store's password.
     * @throws GeneralSecurityException If a security error occurs.
     * @throws IOException If some IO error occurs.
     */
    public void addTrustStore(URL trustStore, String password) throws GeneralSecurityException, IOException {
        InputStream trustStream = trustStore.openStream();
        try {
            addTrustStore(trustStream, password);
        }
        finally {
            trustStream.close();
        }
    }

    /**
     * Adds a trust store from an input stream.
     * @param trustStream The input stream.
     * @param password The password
     * @throws GeneralSecurityException If a security error occurs.
     * @throws IOException If some IO error occurs.
     */
    private void addTrustStore(InputStream trustStream, String password) throws GeneralSecurityException, IOException {
        // Uses the platform's default store type, so a file in another format fails to load.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(trustStream, password != null ? password.toCharArray() : null);
        addTrustStore(trustStore);
    }
    
}

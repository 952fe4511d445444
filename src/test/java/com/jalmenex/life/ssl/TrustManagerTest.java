/*
 * Tests the trust managers against one self-signed localhost certificate that createCertificate
 * makes with keytool and keeps in two stores: a server key store and a trust store holding only
 * the certificate, also written to a PKCS12 file. Most tests call checkServerTrusted or
 * checkClientTrusted directly with the one-certificate chain. fetch instead starts a local HTTPS
 * server on a free port and makes a real request through a configured connection. Tests that set
 * the truststore system properties rely on clearProperties to remove them after each test.
 */
package com.jalmenex.life.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Tests the trust managers with a self-signed certificate for localhost, made by keytool once for all tests.
 */
public class TrustManagerTest {

    /**
     * Serves as the keytool store password, the server key password and the trust file password;
     * the wrong-password test relies on it differing from "wrong".
     */
    private static final String PASSWORD = "changeit";

    /**
     * As a class rule, the folder exists before createCertificate runs and lasts for every test,
     * then is deleted after the class.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the private key and certificate the local server presents.
     */
    private static KeyStore serverStore;
    /**
     * Holds the certificate alone, as an entry without a key.
     */
    private static KeyStore trustStore;
    private static File trustFile;
    /**
     * One element: a self-signed certificate is its own issuer, so this chain is complete.
     */
    private static X509Certificate[] chain;

    @BeforeClass
    public static void createCertificate() throws Exception {
        File serverFile = new File(folder.getRoot(), "server.p12");
        // The keytool of the running Java makes a 2048-bit RSA key pair with a self-signed
        // certificate naming only localhost, as CN and as DNS subject alternative name.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", serverFile.getPath(), "-storepass", PASSWORD)
                .inheritIO().start();
        // Exit status 0 means the key store file was written; inheritIO shows keytool's own output
        // if it fails.
        assertEquals(0, keytool.waitFor());
        serverStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(serverFile);
        try {
            serverStore.load(in, PASSWORD.toCharArray());
        }
        finally {
            in.close();
        }
        chain = new X509Certificate[] { (X509Certificate)serverStore.getCertificate("server") };
        trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null input makes an empty store, which a key store needs before entries can
        // be set.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", chain[0]);
        trustFile = new File(folder.getRoot(), "trust.p12");
        FileOutputStream out = new FileOutputStream(trustFile);
        try {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        finally {
            out.close();
        }
    }

    @After
    public void clearProperties() {
        // The no-argument DynamicTrustManager reads these properties, so clearing them keeps one
        // test's values from reaching the next.
        System.clearProperty("com.jalmenex.life.truststore.file");
        System.clearProperty("com.jalmenex.life.truststore.password");
    }

    /**
     * The tests show that with both flags false and nothing added, the manager refuses with "No
     * trust manager installed", so the store added here is all it trusts.
     */
    private static DynamicTrustManager trusting() {
        DynamicTrustManager trustManager = new DynamicTrustManager(false, false);
        trustManager.addTrustStore(trustStore);
        return trustManager;
    }

    private static Collection<byte[]> pin(byte[] pin) {
        return Collections.singletonList(pin);
    }

    /** Requests https://host:port/ from a local server with the certificate, through the trust manager; returns the response code. */
    private static int fetch(AbstractTrustManager trustManager, String host) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and randomness take the defaults; the server only presents its key
        // and asks nothing of clients.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, read back below to build the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // A length of -1 sends no body, so only the status code comes back.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL("https://" + host + ":" + server.getAddress().getPort() + "/").openConnection();
            trustManager.configure(connection);
            return connection.getResponseCode();
        }
        finally {
            // Stopping in finally frees the port even when configure or the handshake throws.
            server.stop(0);
        }
    }

    @Test
    public void trustStoreFromSystemPropertiesIsAdded() throws Exception {
        System.setProperty("com.jalmenex.life.truststore.password", PASSWORD);
        System.setProperty("com.jalmenex.life.truststore.file", trustFile.getPath());
        // Passes only if the constructor loaded the file named by the properties; the second call
        // shows a file URI works as well as a path.
        new DynamicTrustManager().checkServerTrusted(chain, "RSA");
        System.setProperty("com.jalmenex.life.truststore.file", trustFile.toURI().toString());
        new DynamicTrustManager().checkServerTrusted(chain, "RSA");
    }

    @Test
    public void trustStoreWithWrongPasswordOrMissingFileIsLeftOut() {
        System.setProperty("com.jalmenex.life.truststore.file", trustFile.getPath());
        System.setProperty("com.jalmenex.life.truststore.password", "wrong");
        // Construction itself succeeds with a wrong password and again with a missing file; only
        // the check throws, because no store was added.
        assertThrows(CertificateException.class, () -> new DynamicTrustManager().checkServerTrusted(chain, "RSA"));
        System.setProperty("com.jalmenex.life.truststore.file", new File(folder.getRoot(), "missing.p12").getPath());
        System.setProperty("com.jalmenex.life.truststore.password", PASSWORD);
        assertThrows(CertificateException.class, () -> new DynamicTrustManager().checkServerTrusted(chain, "RSA"));
    }

    @Test
    public void trustStoreAddedAtRunTimeIsUsed() throws Exception {
        DynamicTrustManager fromFile = new DynamicTrustManager(false, false);
        CertificateException none = assertThrows(CertificateException.class, () -> fromFile.checkServerTrusted(chain, "RSA"));
        assertEquals("No trust manager installed", none.getMessage());
        fromFile.addTrustStore(trustFile, PASSWORD);
        fromFile.checkServerTrusted(chain, "RSA");
        // The accepted issuers are the certificates of the added store, here the one certificate.
        assertArrayEquals(chain, fromFile.getAcceptedIssuers());
        DynamicTrustManager fromUrl = new DynamicTrustManager(false, false);
        fromUrl.addTrustStore(trustFile.toURI().toURL(), PASSWORD);
        fromUrl.checkServerTrusted(chain, "RSA");
        // The same store also serves checks of client chains.
        trusting().checkClientTrusted(chain, "RSA");
    }

    @Test
    public void pinnedKeyHashOrCertificateIsAccepted() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Hashed with the given digest, the public key matches the pin; without a digest, the next
        // line pins the whole encoded certificate.
        byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded());
        new PinningTrustManager("localhost", trusting(), pin(keyHash), digest).checkServerTrusted(chain, "RSA");
        new PinningTrustManager("localhost", trusting(), pin(chain[0].getEncoded())).checkServerTrusted(chain, "RSA");
    }

    @Test
    public void unpinnedOrUntrustedLeafIsRefused() throws Exception {
        // This pin matches neither the key nor the certificate, so the chain is refused for both
        // server and client checks.
        PinningTrustManager unpinned = new PinningTrustManager("pinned.example", trusting(), pin(new byte[32]));
        CertificateException server = assertThrows(CertificatePinningException.class, () -> unpinned.checkServerTrusted(chain, "RSA"));
        assertTrue(server.getMessage().contains("\"pinned.example\""));
        assertThrows(CertificatePinningException.class, () -> unpinned.checkClientTrusted(chain, "RSA"));
        // The pin matches, but the inner manager trusts nothing, so its own refusal comes through
        // unchanged.
        PinningTrustManager untrusted = new PinningTrustManager("localhost", new DynamicTrustManager(false, false), pin(chain[0].getEncoded()));
        CertificateException chainCheck = assertThrows(CertificateException.class, () -> untrusted.checkServerTrusted(chain, "RSA"));
        assertEquals("No trust manager installed", chainCheck.getMessage());
        // A null inner manager with an empty pin list is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new PinningTrustManager("localhost", null, Collections.<byte[]>emptyList()));
    }

    @Test
    public void lastRefusalOfTheChainIsThrownAsItWas() throws Exception {
        PinningTrustManager inner = new PinningTrustManager("inner.example", trusting(), pin(new byte[32]));
        PinningTrustManager outer = new PinningTrustManager("outer.example", inner, pin(chain[0].getEncoded()));
        // outer's pin matches and hands the chain to inner, whose pin fails; the exception thrown
        // is inner's CertificatePinningException itself, still naming inner.example.
        CertificateException refusal = assertThrows(CertificateException.class, () -> outer.checkServerTrusted(chain, "RSA", "localhost"));
        assertSame(CertificatePinningException.class, refusal.getClass());
        assertTrue(refusal.getMessage().contains("\"inner.example\""));
    }

    @Test
    public void acceptAllTrustsAnyCertificateAndHost() throws Exception {
        AcceptAllTrustManager trustManager = new AcceptAllTrustManager();
        assertEquals(200, fetch(trustManager, "127.0.0.1"));
        assertEquals(0, trustManager.getAcceptedIssuers().length);
    }

    @Test
    public void configuredConnectionChecksTheServer() throws Exception {
        // Without the trust store the self-signed server is refused during the handshake; adding
        // the file lets the same request succeed.
        assertThrows(SSLHandshakeException.class, () -> fetch(new DynamicTrustManager(true, false), "localhost"));
        DynamicTrustManager trustManager = new DynamicTrustManager(true, false);
        trustManager.addTrustStore(trustFile, PASSWORD);
        assertEquals(200, fetch(trustManager, "localhost"));
        // An unknown protocol name still yields a context whose protocol is TLS.
        assertEquals("TLS", trustManager.createContext("no-such-protocol").getProtocol());
    }

}

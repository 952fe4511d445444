package com.jalmenex.life.ssl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for trust managers.
 *
 */
public abstract class AbstractTrustManager implements X509TrustManager {
    
    private static final Logger log = LoggerFactory.getLogger(DynamicTrustManager.class);

    private final List<X509TrustManager> trustManagers;
    
    /**
     * Keyed by instance identity, so trust managers that override equals or hashCode still get
     * their own entry. Maps each one to the three-argument checkServerTrusted found on it.
     */
    private final Map<X509TrustManager, Method> checkServerTrusted = new IdentityHashMap<X509TrustManager, Method>();
    
    private SSLSocketFactory socketFactory;
    
    /**
     * A null collection leaves the list empty; then every check throws "No trust manager
     * installed".
     */
    protected AbstractTrustManager(Collection<X509TrustManager> trustManagers) {
        this.trustManagers = new ArrayList<X509TrustManager>();
        if(trustManagers != null) {
            for(X509TrustManager m : trustManagers) {
                add(m);
            }
        }
    }
    
    /**
     * Adds a trust manager.
     * @param trustManager The trust manager.
     */
    private void add(X509TrustManager trustManager) {
        trustManagers.add(trustManager);
        try {
            // Looks for a public checkServerTrusted(chain, authType, hostname) on the runtime
            // class. When there is none, the exception is swallowed and only the two-argument
            // check is used for this manager.
            Method m = trustManager.getClass().getMethod("checkServerTrusted", new Class<?>[] { X509Certificate[].class, String.class, String.class });
            checkServerTrusted.put(trustManager, m);
        }
        catch (Exception exn) {
            // Ignore
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkClientTrustedImpl(chain, authType);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkClientTrustedImpl(chain, authType);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        checkClientTrustedImpl(chain, authType);
    }
    
    /**
     * Checks whether a client is trusted.
     * @param chain The certificate chain to check.
     * @param authType The authorization type.
     * @throws CertificateException if the certificate chain is not trusted.
     */
    protected void checkClientTrustedImpl(X509Certificate[] chain, String authType) throws CertificateException {
        // The first trust manager that accepts wins. If all reject, the exception from the last
        // one is rethrown.
        CertificateException exception = null;
        for(X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            }
            catch (CertificateException exn) {
                exception = exn;
            }
        }
        if(exception != null) {
            throw exception;
        }
        throw new CertificateException("No trust manager installed");
    }

    /** {@inheritDoc} */
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkServerTrustedImpl(chain, authType, null);
    }
    
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // A null or non-SSL socket gives no session, so the check runs without a hostname.
        if(socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket)socket;
            // While handshaking, the handshake session holds the peer host; the established
            // session is the fallback.
            SSLSession session = sslSocket.getHandshakeSession();
            if(session == null) {
                session = sslSocket.getSession();
            }
            checkServerTrusted(chain, authType, session);
        } else {
            checkServerTrustedImpl(chain, authType, null);
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        SSLSession session = sslEngine.getHandshakeSession();
        if(session == null) {
            session = sslEngine.getSession();
        }
        checkServerTrusted(chain, authType, session);
    }

    /**
     * Checks whether a server is trusted.
     * @param chain The certificate chain to check.
     * @param authType The authentication type.
     * @param session The SSL session.
     * @throws CertificateException if the certificate chain is not trusted.
     */
    private void checkServerTrusted(X509Certificate[] chain, String authType, SSLSession session) throws CertificateException {
        // With no session the chain is rejected outright rather than checked without a hostname.
        if(session == null) {
            throw new CertificateException("Not in handshake; no session available");
        }
        checkServerTrustedImpl(chain, authType, session.getPeerHost());
    }
    
    /**
     * Checks whether a server is trusted.
     * @param chain The certificate chain to check.
     * @param authType The authentication type.
     * @param hostname The hostname of the trusted entity.
     * @throws CertificateException if the certificate chain is not trusted.
     */
    public final void checkServerTrusted(X509Certificate[] chain, String authType, String hostname) throws CertificateException {
        checkServerTrustedImpl(chain, authType, hostname);
    }

    /**
     * Checks whether a server is trusted.
     * @param chain The certificate chain to check.
     * @param authType The authentication type.
     * @param hostname The hostname of the trusted entity.
     * @throws CertificateException if the certificate chain is not trusted.
     */
    protected void checkServerTrustedImpl(X509Certificate[] chain, String authType, String hostname) throws CertificateException {
        CertificateException exception = null;
        for(X509TrustManager trustManager : trustManagers) {
            try {
                // Unwrapping InvocationTargetException lets a CertificateException thrown by the
                // target be caught below as itself. Any other throwable is wrapped instead.
                Method m = checkServerTrusted.get(trustManager);
                if(m != null) {
                    try {
                        m.invoke(trustManager, chain, authType, hostname);
                    }
                    catch (InvocationTargetException exn) {
                        throw exn.getTargetException();
                    }
                } else {
                    trustManager.checkServerTrusted(chain, authType);
                }
                return;
            }
            catch (CertificateException exn) {
                exception = exn;
            }
            catch (Throwable exn) {
                // Reflection failures and runtime errors count as a rejection, and the next trust
                // manager is still tried.
                exception = new CertificateException("Failed to check certificate", exn);
            }
        }
        if(exception != null) {
            throw exception;
        }
        throw new CertificateException("No trust manager installed");
    }

    /** Gets the accepted certificate issuers. */
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return getAcceptedIssuersImpl();
    }
    
    /**
     * Gets the certificate issuers accepted by the trust manager.
     * @return The certificate issuers.
     */
    protected X509Certificate[] getAcceptedIssuersImpl() {
        // Concatenates the issuers of all trust managers; duplicates are kept.
        Collection<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for(X509TrustManager trustManager : trustManagers) {
            issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }

    /**
     * Adds a trust store.
     * @param trustStore The trust store to add.
     */
    public void addTrustStore(KeyStore trustStore) {
        // Appended directly, without the reflective lookup in add, so these managers are always
        // called through the two-argument checkServerTrusted.
        trustManagers.addAll(getTrustManagers(trustStore));
    }
    
    /**
     * Creates an SSL context for using the trust manager.
     * @return The SSL context.
     */
    public SSLContext createContext() {
        return createContext("TLSv1.2");
    }
    
    /**
     * Creates an SSL context for using the trust manager.
     * @param preferredProtocol The preferred protocol.
     * @return The SSL context.
     */
    public SSLContext createContext(String preferredProtocol) {
        try {
            SSLContext context = null;
            // A null protocol goes straight to "TLS". An unavailable one is swallowed, and "TLS"
            // is used instead.
            if(preferredProtocol != null) {
                try {
                    context = SSLContext.getInstance(preferredProtocol);
                }
                catch (Exception exn) {
                    // Fall back to "TLS" below
                }
            }
            if(context == null) {
                context = SSLContext.getInstance("TLS");
            }
            // Only this instance is installed as trust manager, so every peer chain passes through
            // its checks.
            context.init(null, new TrustManager [] { this }, new SecureRandom());
            return context;
        }
        catch (NoSuchAlgorithmException exn) {
            throw new IllegalStateException("TLS not supported. This should never happen.", exn);
        }
        catch (KeyManagementException exn) {
            throw new IllegalStateException("Initialization of SSLContext failed. This should never happen.", exn);
        }
    }
    
    /**
     * Configures a URL connection with the trust manager.
     * @param connection The URL connection.
     */
    public void configure(URLConnection connection) {
        if(connection instanceof HttpsURLConnection) {
            // Created once on the first HTTPS connection and reused afterwards. Non-HTTPS
            // connections are left untouched.
            if(socketFactory == null) {
                socketFactory = createContext().getSocketFactory();
            }
            ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
        }
    }
    
    /**
     * Gets trust manager from a key store.
     * @param keyStore The key store.
     * @return The trust managers.
     */
    static Collection<X509TrustManager> getTrustManagers(KeyStore keyStore) {
        Collection<X509TrustManager> result = new ArrayList<X509TrustManager>();
        try {
            // A null key store makes the factory use the platform's default trust store.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            for(TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                log.debug("{}", trustManager);
                if(trustManager instanceof X509TrustManager) {
                    result.add((X509TrustManager)trustManager);
                }
            }
        }
        catch (Exception exn) {
            // Failures are logged, not thrown, so the result may be empty.
            log.error("Failed to load trust managers from key store {}", keyStore, exn);
        }
        return result;
    }

}

/*
 * Makes every certificate check pass: no trust managers are wrapped, client and server chains are
 * accepted, no issuers are advertised, and HTTPS connections also get a verifier that accepts any
 * host name.
 */
package com.jalmenex.life.ssl;

import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts all servers and clients. Use for development only.
 *
 */
public class AcceptAllTrustManager extends AbstractTrustManager {
    
    /**
     * One shared verifier, returning true for every host and session.
     */
    private static final HostnameVerifier ACCEPT_ALL_HOSTNAMES = new HostnameVerifier() {
        public boolean verify(String hostName, SSLSession sslSession) {
            return true;
        }
    };
    
    public AcceptAllTrustManager() {
        // An empty list leaves the base class with no trust managers, so its "No trust manager
        // installed" failure would be reached if the check methods were not overridden.
        super(Collections.emptyList());
    }
    
    /** {@inheritDoc} */
    @Override
    protected void checkClientTrustedImpl(X509Certificate[] certs, String authType) {
    }

    /** {@inheritDoc} */
    @Override
    protected void checkServerTrustedImpl(X509Certificate[] certs, String authType, String hostname) {
    }
    
    /** {@inheritDoc} */
    @Override
    protected X509Certificate[] getAcceptedIssuersImpl() {
        return new X509Certificate[0];
    }
    
    /** {@inheritDoc} */
    @Override
    public void configure(URLConnection connection) {
        // The base call installs the socket factory, which is built from this manager on first use
        // and then reused.
        super.configure(connection);
        if(connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection)connection).setHostnameVerifier(ACCEPT_ALL_HOSTNAMES);
        }
    }
    

}

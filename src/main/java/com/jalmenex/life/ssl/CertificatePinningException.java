package com.jalmenex.life.ssl;

import java.security.cert.CertificateException;

/**
 * Exception to report that a certificate presented by a server doesn't match the expected certificate, and is thus considered not trusted.
 *
 */
public class CertificatePinningException extends CertificateException {
    
    /**
     * domain is the subject name of the presented certificate and may be empty. pinnedDomain is
     * the domain given to the pinning manager.
     */
    public CertificatePinningException(String domain, String pinnedDomain) {
        super("The server has presented a certificate for \"" + domain + "\" that is not in the list of expected certificates for \"" + pinnedDomain +
                "\". Maybe somebody is trying to compromise or eavesdrop on your connection.");
    }
    
}

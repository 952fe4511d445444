package com.jalmenex.life.ssl;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks the leaf certificate against a set of pinned public keys and certificates (or their hashes),
 * in addition to the regular certificate chain check.
 * <ul>
 * <li>Certificates are accepted if one hash or key is known.</li>
 * </ul>
 * <p>Calculating the hashes is simple:</p>
 * <ol>
 * <li><code>digest = MessageDigest.getInstance("SHA-256");</code></li>
 * <li><code>digest.reset();</code></li>
 * <li><code>byte[] hash = digest.digest(certificate.getEncoded());</code></li>
 * <li><code>byte[] pin = digest.digest(certificate.getPublicKey().getEncoded());</code></li>
 * </ol>
 * <p><strong>Important:</strong> The "digest" instance is not thread-safe and should be synchronized upon.</p>
 * <p>You can even share the same digest instance accross all PinningTrustManager instances.</p>
 * <p><strong>You do not need SHA-256 but can choose any other digest algorithm.</strong></p>
 *
 */
public class PinningTrustManager extends AbstractTrustManager {
    
    private final String domain;
    private final Collection<byte[]> pins;
    private final MessageDigest digest;

    /**
     * Creates a pinning trust manager.
     * @param domain The pinned domain, reported when the pinning fails.
     * @param defaultTrustManager Checks the client or server certificates after the pinning check; if null, the default Java trust managers are used.
     * @param pins Encoded certificates or public keys.
     */
    public PinningTrustManager(String domain, X509TrustManager defaultTrustManager, Collection<byte[]> pins) {
        this(domain, defaultTrustManager, pins, null);
    }
    
    /**
     * Creates a pinning trust manager.
     * @param domain The pinned domain, reported when the pinning fails.
     * @param defaultTrustManager Checks the client or server certificates after the pinning check; if null, the default Java trust managers are used.
     * @param pins Encoded certificates or public keys, or their hashes if a digest is given.
     * @param digest The digest instance to use, or null to compare the encodings directly. The call to the digest is synchronized.
     */
    public PinningTrustManager(String domain, X509TrustManager defaultTrustManager, Collection<byte[]> pins, MessageDigest digest) {
        // super runs before the pins are validated. With a null delegate, the default trust
        // managers are loaded even when the constructor then throws.
        super(defaultTrustManager != null ? Collections.singletonList(defaultTrustManager) : getTrustManagers(null));
        this.domain = domain;
        if((pins == null) || pins.isEmpty()) {
            throw new IllegalArgumentException("You must specify one or more pins");
        }
        // The collection is copied, but the byte arrays inside it are shared with the caller.
        this.pins = new ArrayList<byte[]>(pins);
        this.digest = digest;
    }

    /**
     * Checks whether we pin the certificate. 
     * Does not check the certificate chain; that is left to the other trust managers.
     * @param certificate The certificate.
     * @throws CertificateException If the certificate pinning fails.
     */
    private void checkPinning(X509Certificate certificate) throws CertificateException {
        byte[] cert = certificate.getEncoded();
        byte[] key = certificate.getPublicKey().getEncoded();
        // With a digest, both the certificate and the key encodings are hashed, so the pins must
        // hold hashes made with the same algorithm. Without one, the raw encodings are compared.
        if(digest != null) {
            // The digest may be shared across instances, so reset and both hashes run under one
            // lock.
            synchronized(digest) {
                digest.reset();
                cert = digest.digest(cert);
                key = digest.digest(key);
            }
        }
        for(byte[] pin : pins) {
            // One match is enough. A pin on the public key still matches a reissued certificate
            // with the same key.
            if(Arrays.equals(pin, cert) || Arrays.equals(pin, key)) {
                return;
            }
        }
        // Falls back to an empty name when the certificate has no subject DN.
        String name = "";
        if(certificate.getSubjectDN() != null) {
            name = certificate.getSubjectDN().getName();
        }
        throw new CertificatePinningException(name, domain);
    }

    /** {@inheritDoc} */
    @Override
    public void checkClientTrustedImpl(X509Certificate[] chain, String authType) throws CertificateException {
        // Only the leaf certificate is pinned, and before the chain check. A null or empty chain
        // skips pinning and is left to the delegates.
        if((chain != null) && (chain.length > 0)) {
            checkPinning(chain[0]);
        }
        super.checkClientTrustedImpl(chain, authType);
    }

    /** {@inheritDoc} */
    @Override
    protected void checkServerTrustedImpl(X509Certificate[] chain, String authType, String hostname) throws CertificateException {
        // A pin match alone does not accept the server; the chain must also pass the delegate
        // trust managers.
        if((chain != null) && (chain.length > 0)) {
            checkPinning(chain[0]);
        }
        super.checkServerTrustedImpl(chain, authType, hostname);
    }
    
}

/*
 * Accepts a server chain only when the subject of its second certificate contains one of two fixed
 * intermediate CA names and the platform trust manager, initialized over the given key store, then
 * accepts the chain. The allowedCertificates mode picks which name is required: modes 1 and 2 each
 * demand one specific name, and mode 3 accepts either. Client checks go straight to the delegate.
 */
package app.tls;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust-manager that accepts certificates signed by a specific intermediate CA.
 */
public class IntermediateCaTrustManager implements X509TrustManager {

    private X509TrustManager delegate = null;
    /**
     * Always 1, 2 or 3; the constructor throws IllegalArgumentException for any other value.
     */
    private int allowedCertificates;

    public IntermediateCaTrustManager(KeyStore localKeyStore, int allowedCertificates) throws KeyStoreException, NoSuchAlgorithmException {
        if (localKeyStore == null) {
            throw new IllegalArgumentException("localKeyStore is null");
        }

        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(localKeyStore);

        final TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        if (allowedCertificates < 1 || allowedCertificates > 3) {
            throw new IllegalArgumentException("allowedCertificates invalid");
        }
        this.delegate = (X509TrustManager)trustManagers[0];
        this.allowedCertificates = allowedCertificates;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        this.delegate.checkClientTrusted(cert, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // cert[1] is read below, so a chain of fewer than two certificates is rejected up front.
        if (cert.length < 2) {
            throw new CertificateException("Unexpected chain length");
        }
        
        // Names are matched by substring on the DN's string form, so the CN only has to appear
        // somewhere in it.
        final String subjectDn = cert[1].getSubjectDN().toString();
        
        if ((this.allowedCertificates == 1) && (!subjectDn.contains("CN=Example Server Intermediate CA"))) {
            throw new CertificateException("Unexpected chain");
        }

        if ((this.allowedCertificates == 2) && (!subjectDn.contains("CN=Example Intermediate Client CA"))) {
            throw new CertificateException("Unexpected chain");
        }
        
        // This check decides only mode 3; modes 1 and 2 have already required a name that passes
        // it.
        if (!subjectDn.contains("CN=Example Server Intermediate CA") &&
            !subjectDn.contains("CN=Example Intermediate Client CA")) {
            throw new CertificateException("Unexpected chain");
        }
        // The name checks only narrow what is allowed; the delegate still has to accept the chain
        // against the key store.
        delegate.checkServerTrusted(cert, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

}

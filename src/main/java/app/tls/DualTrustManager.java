/*
 * Decides server trust in one of three ways. A one-certificate chain whose host is outside a fixed
 * domain suffix passes on a validity-period check alone. Any other chain goes first to the
 * platform default trust manager and, if that rejects it, to an IntermediateCaTrustManager built
 * over the given key store in mode 2. Client checks go through the same two server-side checks.
 * Each accepted server certificate is stored in a static field that all instances share and that
 * getLastTrustedCertificate returns.
 */
package app.tls;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust-manager that accepts certificates signed by either a SSL CA or an intermediate CA.
 */
public class DualTrustManager implements X509TrustManager {

    private X509TrustManager primaryTrustManager = null;
    private X509TrustManager fallbackTrustManager = null;

    /**
     * Shared by all instances and overwritten on each successful checkServerTrusted. It stays null
     * until the first success.
     */
    private static X509Certificate lastTrustedCertificate = null;

    public DualTrustManager(KeyStore localKeyStore) throws KeyStoreException, NoSuchAlgorithmException {
        // A null key store makes the factory use the platform's default trust store, so the local
        // key store feeds only the fallback manager.
        this.primaryTrustManager = createDefaultTrustManager(null);
        this.fallbackTrustManager = new IntermediateCaTrustManager(localKeyStore, 2);
    }

    private static X509TrustManager createDefaultTrustManager(KeyStore localKeyStore) throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(localKeyStore);

        final TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        return (X509TrustManager) trustManagers[0];
    }

    public static X509Certificate getLastTrustedCertificate() {
        return lastTrustedCertificate;
    }

    /**
     * Splits the DN on commas and plus signs and returns the value of the first attribute whose
     * key matches case-insensitively, trimmed and lower-cased. For example, key cn and
     * "CN=Web01.Local, O=Org" give "web01.local". It returns null for a null DN or when no
     * attribute matches.
     */
    private static String extractDnAttribute(String key, String name) {
        if (key == null)
            throw new IllegalArgumentException();

        if (name == null) {
            return null;
        }

        final String[] elements = name.split("[,+]");

        for (String s : elements) {
            s = s.trim();
            if (s.toUpperCase().startsWith(key.toUpperCase() + "=")) {
                return s.substring(key.length() + 1).trim().toLowerCase();
            }
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        try {
            primaryTrustManager.checkServerTrusted(cert, authType);
        } catch (CertificateException e) {
            fallbackTrustManager.checkServerTrusted(cert, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // First try: regular trust manager
        boolean mustWork = false;
        // Only the leaf certificate, cert[0], is examined for the host name here and in the
        // alternative names below.
        final String serverFqdn = extractDnAttribute("cn", cert[0].getSubjectDN().toString());
        if ((serverFqdn != null) && (serverFqdn.endsWith(".relay.example"))) {
            // Hosts under this domain always have to pass the regular verification.
            mustWork = true;
        }
        final Collection<List<?>> altNames = cert[0].getSubjectAlternativeNames();
        if (altNames != null) {
            // the same for a host under this domain named among the DNS names (type 2)
            for (List<?> altName : altNames) {
                // Each entry is a list of type and value; type 2 marks a DNS name. One matching
                // entry anywhere in the list is enough to force full verification.
                if (Integer.valueOf(2).equals(altName.get(0)) && altName.get(1).toString().toLowerCase().endsWith(".relay.example")) {
                    mustWork = true;
                }
            }
        }

        // Longer chains, and any host under the suffix, skip this shortcut and go through the
        // delegate checks below.
        if ((!mustWork) && (cert.length == 1)) {
            // We just check that the certificate hasn't expired yet, and accept it otherwise.
            cert[0].checkValidity();

            lastTrustedCertificate = cert[0];
            return;
        }

        // If the fallback also throws, its exception propagates and lastTrustedCertificate keeps
        // its previous value.
        try {
            primaryTrustManager.checkServerTrusted(cert, authType);
            lastTrustedCertificate = cert[0];
        } catch (CertificateException e) {
            // Second try: check if trusted by the intermediate CA.
            fallbackTrustManager.checkServerTrusted(cert, authType);
            lastTrustedCertificate = cert[0];
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports no accepted issuers at all, rather than combining the issuers of the two
        // delegates.
        return new X509Certificate[0];
    }

}

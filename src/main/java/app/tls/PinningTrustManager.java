/*
 * Accepts a server chain only if it has at least two certificates, the signature bytes of its last
 * certificate equal one of two fixed arrays chosen by chain length, and each certificate is signed
 * by the key of the next. Chains longer than two also need every certificate within its validity
 * period and the second-to-last subject to contain the Server CA unit. The delegate from the
 * default trust manager factory is used only for client checks and for the accepted-issuer list,
 * never for server chains.
 */
package app.tls;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Implements certificate pinning by accepting only a pre-defined set of allowed certificates.
 */
public class PinningTrustManager implements X509TrustManager {

    // Expected signature of the last certificate of a chain with 2 elements.
    private final byte[] pinnedSignatureTwoCert = {
        (byte)0x1b,(byte)0x30,(byte)0xa3,(byte)0x37,(byte)0x97,(byte)0x3f,(byte)0x4c,(byte)0xf2,
        (byte)0xa2,(byte)0x1f,(byte)0xf4,(byte)0x67,(byte)0x95,(byte)0x26,(byte)0x8d,(byte)0x03,
        (byte)0x98,(byte)0x5b,(byte)0x9c,(byte)0x8f,(byte)0x6a,(byte)0x99,(byte)0xaa,(byte)0xd9,
        (byte)0x9a,(byte)0x47,(byte)0x55,(byte)0x3d,(byte)0xd2,(byte)0x81,(byte)0xfb,(byte)0xf3,
        (byte)0x77,(byte)0xca,(byte)0xbe,(byte)0x9b,(byte)0x20,(byte)0x9f,(byte)0xaf,(byte)0x4b,
        (byte)0x03,(byte)0xf2,(byte)0xf6,(byte)0x10,(byte)0xb4,(byte)0xcb,(byte)0x32,(byte)0x58,
        (byte)0xea,(byte)0x9b,(byte)0xbb,(byte)0x7a,(byte)0x69,(byte)0x9b,(byte)0x1c,(byte)0x8a,
        (byte)0x42,(byte)0x49,(byte)0x13,(byte)0x4c,(byte)0x62,(byte)0xf2,(byte)0x92,(byte)0x5e,
        (byte)0x0f,(byte)0xaa,(byte)0xd7,(byte)0x4e,(byte)0x49,(byte)0xd7,(byte)0xde,(byte)0xad,
        (byte)0x3a,(byte)0xc3,(byte)0x0a,(byte)0x73,(byte)0x6c,(byte)0x50,(byte)0xfd,(byte)0x07,
        (byte)0x9e,(byte)0xe0,(byte)0x55,(byte)0x84,(byte)0xbc,(byte)0xbf,(byte)0xe2,(byte)0x92,
        (byte)0x2a,(byte)0x8a,(byte)0x52,(byte)0xf8,(byte)0xc5,(byte)0x2b,(byte)0xa5,(byte)0x58,
        (byte)0xd0,(byte)0xdb,(byte)0x00,(byte)0x76,(byte)0xb5,(byte)0xbf,(byte)0x04,(byte)0x67,
        (byte)0xb2,(byte)0x63,(byte)0xd1,(byte)0xc8,(byte)0x0d,(byte)0x27,(byte)0x94,(byte)0xde,
        (byte)0x54,(byte)0x0d,(byte)0xef,(byte)0xa6,(byte)0x73,(byte)0x9e,(byte)0x96,(byte)0x19,
        (byte)0x63,(byte)0xd7,(byte)0xfd,(byte)0x4c,(byte)0x88,(byte)0xa9,(byte)0xcb,(byte)0x56,
    };

    // Expected signature of the last certificate of a chain with more than 2 elements.
    private final byte[] pinnedSignatureLongChain = {
        (byte)0x86,(byte)0xbf,(byte)0xd3,(byte)0xba,(byte)0x28,(byte)0x5e,(byte)0xf3,(byte)0xd3,
        (byte)0x61,(byte)0x12,(byte)0x65,(byte)0x59,(byte)0xc8,(byte)0x6e,(byte)0x64,(byte)0x3c,
        (byte)0xe4,(byte)0xbc,(byte)0x18,(byte)0x87,(byte)0x40,(byte)0x67,(byte)0x47,(byte)0x88,
        (byte)0x9e,(byte)0x4a,(byte)0xca,(byte)0x80,(byte)0xa7,(byte)0x9c,(byte)0xbd,(byte)0xf3,
        (byte)0xff,(byte)0x3d,(byte)0x75,(byte)0x9c,(byte)0x2f,(byte)0xb4,(byte)0xf9,(byte)0x67,
        (byte)0x3a,(byte)0x99,(byte)0xb4,(byte)0x84,(byte)0xe7,(byte)0x68,(byte)0x9d,(byte)0x6b,
        (byte)0xf1,(byte)0x56,(byte)0x6d,(byte)0x83,(byte)0x63,(byte)0x32,(byte)0xe1,(byte)0x58,
        (byte)0xd9,(byte)0x9e,(byte)0x95,(byte)0x06,(byte)0x61,(byte)0x23,(byte)0xea,(byte)0x4d,
        (byte)0xe9,(byte)0x60,(byte)0x01,(byte)0xa1,(byte)0xaf,(byte)0xcd,(byte)0x93,(byte)0xc9,
        (byte)0xb7,(byte)0xc8,(byte)0x58,(byte)0xa2,(byte)0x10,(byte)0x6c,(byte)0x12,(byte)0x09,
        (byte)0x4d,(byte)0x30,(byte)0x29,(byte)0x03,(byte)0x81,(byte)0x47,(byte)0xf9,(byte)0x97,
        (byte)0x32,(byte)0x53,(byte)0x89,(byte)0x06,(byte)0x51,(byte)0x4f,(byte)0xf1,(byte)0x61,
        (byte)0x54,(byte)0x83,(byte)0xe8,(byte)0x6c,(byte)0xba,(byte)0xfc,(byte)0xf7,(byte)0x1a,
        (byte)0x13,(byte)0x02,(byte)0x08,(byte)0x16,(byte)0x5e,(byte)0x0b,(byte)0x51,(byte)0xde,
        (byte)0x58,(byte)0x5d,(byte)0x37,(byte)0x06,(byte)0x52,(byte)0xea,(byte)0xfc,(byte)0x16,
        (byte)0x09,(byte)0xf8,(byte)0x14,(byte)0xd9,(byte)0x4c,(byte)0x07,(byte)0xb2,(byte)0xe1,
        (byte)0x74,(byte)0x8d,(byte)0x63,(byte)0x7b,(byte)0x0f,(byte)0xbc,(byte)0x95,(byte)0xcd,
        (byte)0x47,(byte)0x60,(byte)0xab,(byte)0x43,(byte)0xd5,(byte)0xd2,(byte)0x94,(byte)0x53,
        (byte)0xdb,(byte)0xdc,(byte)0xb8,(byte)0xd1,(byte)0x9d,(byte)0xfe,(byte)0x89,(byte)0xd8,
        (byte)0x2b,(byte)0x1a,(byte)0xa8,(byte)0x99,(byte)0x8e,(byte)0xd6,(byte)0x72,(byte)0xab,
        (byte)0x9b,(byte)0xdc,(byte)0xcd,(byte)0xf7,(byte)0x1b,(byte)0x97,(byte)0x21,(byte)0xdf,
        (byte)0x96,(byte)0x43,(byte)0x09,(byte)0x49,(byte)0x75,(byte)0x4a,(byte)0x3d,(byte)0xf7,
        (byte)0xcd,(byte)0x94,(byte)0x26,(byte)0xc4,(byte)0xc6,(byte)0xb9,(byte)0x31,(byte)0x63,
        (byte)0xe3,(byte)0x08,(byte)0xee,(byte)0x5e,(byte)0xc9,(byte)0x22,(byte)0xee,(byte)0x4f,
        (byte)0x88,(byte)0xab,(byte)0x9c,(byte)0x05,(byte)0xe2,(byte)0x8b,(byte)0x71,(byte)0xca,
        (byte)0x6f,(byte)0x3c,(byte)0xb2,(byte)0x3c,(byte)0x22,(byte)0x63,(byte)0x92,(byte)0xb1,
        (byte)0xb7,(byte)0xc9,(byte)0xc9,(byte)0x3e,(byte)0x24,(byte)0x4f,(byte)0xa5,(byte)0x90,
        (byte)0x20,(byte)0xab,(byte)0x98,(byte)0xe5,(byte)0x28,(byte)0x85,(byte)0x22,(byte)0xe0,
        (byte)0x3d,(byte)0x39,(byte)0x2a,(byte)0x0b,(byte)0xa2,(byte)0x53,(byte)0x5f,(byte)0x22,
        (byte)0x15,(byte)0x04,(byte)0x14,(byte)0xfb,(byte)0xd8,(byte)0xc6,(byte)0x1e,(byte)0x58,
        (byte)0x31,(byte)0x83,(byte)0x6c,(byte)0x4e,(byte)0xdf,(byte)0x54,(byte)0xfd,(byte)0xba,
        (byte)0xf4,(byte)0x04,(byte)0x03,(byte)0xc7,(byte)0xf8,(byte)0x34,(byte)0xe8,(byte)0xab,
    };

    /**
     * Platform trust manager built from the constructor's key store; a null key store selects the
     * default system trust store.
     */
    private X509TrustManager delegate = null;

    /**
     * Takes the first manager returned by the default-algorithm factory and casts it to
     * X509TrustManager, throwing NoSuchAlgorithmException when the factory returns none.
     */
    public PinningTrustManager(KeyStore localKeyStore) throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(localKeyStore);

        final TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        this.delegate = (X509TrustManager)trustManagers[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // Client chains skip pinning entirely and are judged by the platform trust manager.
        this.delegate.checkClientTrusted(cert, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // Exactly two certificates: the leaf's validity is checked, then the pin on cert[1], then
        // the signature link between the two.
        if ((cert != null) && (cert.length == 2)) {
            cert[0].checkValidity();

            // Arrays.equals is false for any difference in length or content, so the whole
            // signature must match byte for byte.
            if (!Arrays.equals(cert[cert.length-1].getSignature(), pinnedSignatureTwoCert)) {
                throw new CertificateException();
            }
            // Without this step any chain that merely ended in the pinned certificate would pass,
            // whatever its leaf.
            verifySignatures(cert);
            return;
        }

        // Three or more certificates: every validity period is checked first, so an expired
        // intermediate fails before the pin comparison.
        if ((cert != null) && (cert.length > 2)) {
            for (int i = 0; i < cert.length; i++) {
                cert[i].checkValidity();
            }

            // Same whole-array comparison as for two certificates, but against the long-chain pin.
            if (!Arrays.equals(cert[cert.length-1].getSignature(), pinnedSignatureLongChain)) {
                throw new CertificateException();
            }

            // Require that the intermediate is the 'Server CA'.
            if (!cert[cert.length-2].getSubjectDN().toString().contains("OU=Server CA")) {
                // Reached when the DN string of the second-to-last subject lacks that OU text
                // anywhere. The match is by substring, not by parsed attribute.
                throw new CertificateException();
            }
            verifySignatures(cert);
            return;
        }
        // Reached for a null chain or one with fewer than two certificates.
        throw new CertificateException();
    }

    // Each certificate must be signed with the key of the one after it, so the chain leads to the
    // pinned certificate.
    private static void verifySignatures(X509Certificate[] cert) throws CertificateException {
        // A chain of n certificates gets n-1 checks. For example, with 3 certificates, cert[0] is
        // checked against cert[1]'s key and cert[1] against cert[2]'s key. The last certificate's
        // own signature is never verified here, only compared with the pin.
        for (int i = 0; i < cert.length - 1; i++) {
            try {
                cert[i].verify(cert[i + 1].getPublicKey());
            } catch (GeneralSecurityException e) {
                // Every failure from verify, including CertificateException itself, is caught as a
                // GeneralSecurityException and rewrapped with the original kept as the cause.
                throw new CertificateException(e);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The issuers come from the delegate's trust store, not from the pins, so they do not
        // reflect what checkServerTrusted accepts.
        return delegate.getAcceptedIssuers();
    }
}

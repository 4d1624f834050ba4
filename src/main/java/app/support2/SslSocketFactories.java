/*
 * Builds an Android SSL socket factory with the given handshake timeout in milliseconds that
 * checks server certificates only with the supplied trust manager.
 */
package app.support2;

import android.net.SSLCertificateSocketFactory;

import javax.net.ssl.TrustManager;

public class SslSocketFactories {
   public static SSLCertificateSocketFactory createSocketFactory(int handshakeTimeoutMillis, TrustManager trustManager) {
      SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(handshakeTimeoutMillis);
      factory.setTrustManagers(new TrustManager[]{trustManager});
      return factory;
   }
}

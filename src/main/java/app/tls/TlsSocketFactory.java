/*
 * Supplies HttpClient with TLS sockets whose trust decisions come from a PinningTrustManager over
 * the default trust store. The host name is checked on every socket that this class connects or
 * layers. The SSL context is created on first use and then reused by both createSocket variants,
 * which connectSocket relies on when it is not handed a socket.
 */
package app.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A Socket factory that uses a TLS context with a custom trust-manager for certificate pinning.
 */
public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {

    /**
     * Created lazily by getSslContext and null until the first socket is requested.
     */
    private SSLContext sslContext = null;

    private static SSLContext createSslContext() throws IOException {

        try {
            final SSLContext result = SSLContext.getInstance("TLS");
            result.init(null, new TrustManager[] { new PinningTrustManager(null) }, new SecureRandom());
            return result;

        } catch (Exception e) {
            // Any setup failure, such as a key store or algorithm lookup error, is reported as an
            // IOException that carries only the cause's message.
            throw new IOException(e.getMessage());
        }
    }

    private SSLContext getSslContext() throws IOException {
        if (this.sslContext == null) {
            this.sslContext = createSslContext();
        }
        return this.sslContext;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException {
        final int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        final int soTimeout = HttpConnectionParams.getSoTimeout(params);

        final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in must already be an SSLSocket, or the cast throws ClassCastException.
        final SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0)
                localPort = 0; // indicates "any"

            // For example, a local address with localPort -1 binds that address on any free port
            // chosen by the system.
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        // Per Socket.connect, a connect timeout of 0 waits without limit.
        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        verifyHostname(sslsock, host);

        return sslsock;
    }

    // The server's certificate must be issued for the host name connected to.
    private static void verifyHostname(SSLSocket sslsock, String host) throws IOException {
        try {
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
        } catch (IOException e) {
            // Closing before rethrowing means a socket whose certificate does not match the host
            // is neither returned nor left open.
            sslsock.close();
            throw e;
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        final SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        verifyHostname(sslsock, host);
        return sslsock;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public boolean isSecure(Socket sock) {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Every instance compares equal and has the same hash, since all are configured
        // identically.
        return (o != null) && (o.getClass().equals(TlsSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }
}

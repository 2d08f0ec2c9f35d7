/*
 * Builds a TLS socket factory whose trust decisions come only from a BKS trust store supplied as a
 * stream. Every socket creation is handed to that context's own factory. The constructor must
 * finish before any createSocket call, since it initializes the shared SSLContext. The
 * cipher-suite queries return a fixed list rather than asking the context.
 */
package se.brisatra.quizkampen.connection.client;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class FeoSslSocketFactory extends SSLSocketFactory {

    private static final String[] CIPHER_SUPPORTED = new String[] { "AES" };

    /**
     * Created by a field initializer, so getInstance's NoSuchAlgorithmException must be declared
     * by the constructor.
     */
    private final SSLContext mSslContext = SSLContext.getInstance("TLS");

    public FeoSslSocketFactory(@NonNull InputStream ts, @NonNull String pw)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(createKeyStore(ts, pw));
        // No key managers are passed, so sockets present no client certificate; the null random
        // source lets the provider use its default.
        mSslContext.init(null, tmf.getTrustManagers(), null);
    }

    private KeyStore createKeyStore(@NonNull InputStream ts, @NonNull String pw) {
        try {
            KeyStore ksBKS = KeyStore.getInstance("BKS");
            // Loading consumes the stream. A wrong password or a corrupt store is rethrown as an
            // unchecked IllegalStateException that carries the original class name and message.
            ksBKS.load(ts, pw.toCharArray());
            return ksBKS;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Invalid certificate specification triggered: " +
                    e.getClass().getName() + " - " + e.getMessage());
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Each overload fetches the context's factory again and delegates unchanged, so all use
        // the constructor's trust managers.
        return mSslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mSslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mSslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return mSslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        return mSslContext.getSocketFactory().createSocket(s, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Both queries return the same static array instance.
        return CIPHER_SUPPORTED;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CIPHER_SUPPORTED;
    }
}

/*
 * Every createSocket overload builds its socket with the factory of a TLSv1.2 SSLContext and then
 * passes it through enableTLS. enableTLS adds TLSv1.2 to the enabled protocols when the socket
 * supports it but lacks it. Cipher suite queries go straight to the delegate, and instances come
 * only from get.
 */
package kr.co.fensaza.hnmobileframework.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that turns TLS 1.2 on for every socket it makes (older Androids leave it off by
 * default). Everything else is delegated to a TLSv1.2 SSLContext's factory.
 */
public class ExtendTLSSocketFactory extends SSLSocketFactory {
    private static final String TLS_1_2 = "TLSv1.2";
    private final SSLSocketFactory delegate;

    private ExtendTLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static SSLSocketFactory get() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance(TLS_1_2);
        // Null arguments make the context use the installed default key managers, trust managers
        // and SecureRandom.
        context.init(null, null, null);
        return new ExtendTLSSocketFactory(context.getSocketFactory());
    }

    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add
            // would throw.
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // Only appends and keeps the existing entries: enabled [TLSv1] with TLSv1.2 supported
            // becomes [TLSv1, TLSv1.2]. Checking the supported list first keeps
            // setEnabledProtocols from rejecting an unknown name.
            if (!protocols.contains(TLS_1_2) && Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_1_2)) {
                protocols.add(TLS_1_2);
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        // Sockets that are not SSLSocket come back unchanged.
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is still unconnected here, so the protocols are set before any handshake.
        return enableTLS(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; with autoClose, closing the result also closes s.
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }
}

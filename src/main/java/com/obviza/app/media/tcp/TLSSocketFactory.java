/*
 * Wraps another SSLSocketFactory so that every socket made by any of the five createSocket forms
 * passes through enableTLSOnSocket before it is returned. Cipher suite queries go straight to the
 * wrapped factory. The wrapper keeps no state beyond that delegate, which the constructor stores
 * as given.
 */
package com.obviza.app.media.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactory(SSLSocketFactory factory) {
        this.internalSSLSocketFactory = factory;
    }

    /**
     * Returns the same socket it was given. A null or non-SSL socket passes through untouched. An
     * SSLSocket that lists TLSv1.1 or TLSv1.2 among its supported protocols has its enabled set
     * replaced by exactly those two, so any other protocol that was enabled is switched off.
     */
    private static Socket enableTLSOnSocket(Socket socket) {
        if(socket != null && (socket instanceof SSLSocket)) {

            SSLSocket sslSocket= (SSLSocket)socket;

            if(isTLSServerEnabled(sslSocket)) {
                sslSocket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }

        }
        return socket;
    }


    /**
     * Stops at the first supported name that matches. An empty supported list yields false, which
     * leaves the socket's enabled protocols as they were.
     */
    private static boolean isTLSServerEnabled(SSLSocket sslSocket) {
        System.out.println("__prova__ :: " + sslSocket.getSupportedProtocols().toString());
        for (String protocol : sslSocket.getSupportedProtocols()) {
            if (protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2"))
                return true;
        }

        return false;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }
}

package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A socket that carries SSL/TLS traffic over a plain TCP socket.
 * The basic API is the same as that for "normal" TCP sockets.
 */
public class SslSocket extends Socket {

    public final static boolean PLAIN_MODE = false;
    public final static boolean SECURE_MODE = true;

    private Socket plainSocket;
    private SslConnection connection;
    private boolean verifyPeer;
    private boolean clientMode;

    /**
     * Used to correlate this socket to an application session.
     */
    Object correlator;

    /**
     * Use stdout for debugging messages.
     */
    boolean debug;

    /**
     * Current SO_TIMEOUT value and the one in place before setup.
     */
    int soTimeout;
    int originalTimeout;

    /**
     * Common setup for all constructors.
     */
    private void initialize(
            Socket plainSocket,
            boolean mode,
            CipherSuites config,
            boolean client,
            int port,
            Object socketCorrelator
            )
    throws IOException, CertificateException2 {

        if (config == null)
            throw new CertificateException2(1);

        this.clientMode = client;
        this.plainSocket = plainSocket;
        this.correlator = socketCorrelator;
        this.debug = config.debug;

        if (debug)
            System.out.println(decode("") + getPort() + decode("") + getLocalPort() + "");

        this.verifyPeer = config.verifyPeer;

        originalTimeout = getSoTimeout();
        setSoTimeout(500);
        soTimeout = originalTimeout;

        connection = (client == false)
                ? new ClientHandshake(this, mode, config, port, !verifyPeer)
                : new ServerHandshake(this, mode, config, !verifyPeer);
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //    Public socket methods.
    //

    /**
     * For internal use only.
     */
    final void closeSocket(boolean useAgain)
    throws IOException {
        if (useAgain) {
            setSoTimeout(originalTimeout);
            return;
        }

        if ((connection != null && connection.options.logging) || debug)
            System.out.println(decode("") + getPort() + decode("") + getLocalPort() + "");

        if (this == plainSocket) {
            super.close();
        } else {
            plainSocket.close();
        }
    }


    /**
     * For internal use only.
     */
    final OutputStream getRawOutputStream()
    throws IOException {
        return (this == plainSocket) ? super.getOutputStream() : plainSocket.getOutputStream();
    }

    /**
     * For internal use only.
     */
    final InputStream getRawInputStream()
    throws IOException {
        return (this == plainSocket) ? super.getInputStream() : plainSocket.getInputStream();
    }

    /**
     * Constructs an <code>SslSocket</code> connected to the specified
     * host and port.
     *
     * @param hostName name of destination machine
     * @param port port to connect to
     * @param config to be used for this connection
     * @param client value is current client or server preference
     * @param context correlator of this socket
     *
     * @exception UnknownHostException no such host exists
     * @exception IOException lots of I/O errors can occur
     * @exception SslException problems negotiating SSL
     */
    public SslSocket(
            String hostName,
            int port,
            CipherSuites config,
            boolean client,
            Object context
            )
    throws
    UnknownHostException, IOException, SslException {

        super(hostName, port);

        initialize(this, PLAIN_MODE, config, client, port, context);
    }

    /**
     * Constructs an <code>SslSocket</code> connected to the specified
     * address and port.
     *
     * @param inetAddr destination machine
     * @param port port to connect to
     * @param config to be used for this connection
     * @param client value is current client or server preference
     * @param context correlator of this socket
     *
     * @exception UnknownHostException no such host exists
     * @exception IOException lots of I/O errors can occur
     * @exception SslException problems negotiating SSL
     */
    public SslSocket(
            InetAddress inetAddr,
            int port,
            CipherSuites config,
            boolean client,
            Object context
            )
    throws
    IOException, UnknownHostException, SslException {

        super(inetAddr, port);

        initialize(this, PLAIN_MODE, config, client, port, context);
    }

    /**
     * Constructs an <code>SslSocket</code> connected to the specified
     * host and port, bound to the given local address and port.
     *
     * @param hostName name of destination machine
     * @param port port to connect to
     * @param localAddr name of local address to bind to
     * @param localPort port to connect from
     * @param config to be used for this connection
     * @param client value is current client or server preference
     * @param context correlator of this socket
     *
     * @exception UnknownHostException no such host exists
     * @exception IOException lots of I/O errors can occur
     * @exception SslException problems negotiating SSL
     */
    public SslSocket(
            String hostName,
            int port,
            InetAddress localAddr,
            int localPort,
            CipherSuites config,
            boolean client,
            Object context
            )
    throws
    IOException, UnknownHostException, SslException {

        super(hostName, port, localAddr, localPort);

        initialize(this, PLAIN_MODE, config, client, port, context);
    }

    /**
     * Constructs an <code>SslSocket</code> connected to the specified
     * address and port, bound to the given local address and port.
     *
     * @param inetAddr destination machine
     * @param port port to connect to
     * @param localAddr name of local address to bind to
     * @param localPort port to connect from
     * @param config to be used for this connection
     * @param client value is current client or server preference
     * @param context correlator of this socket
     *
     * @exception UnknownHostException no such host exists
     * @exception IOException lots of I/O errors can occur
     * @exception SslException problems negotiating SSL
     */
    public SslSocket(
            InetAddress inetAddr,
            int port,
            InetAddress localAddr,
            int localPort,
            CipherSuites config,
            boolean client,
            Object context
            )
    throws
    IOException, UnknownHostException, SslException {

        super(inetAddr, port, localAddr, localPort);

        initialize(this, PLAIN_MODE, config, client, port, context);
    }

    /**
     * Constructs an <code>SslSocket</code> layered over an already
     * connected socket.
     *
     * @param socket underlying connection
     * @param secure mode value is current communication security
     * @param config to be used for this connection
     * @param client value is current client or server preference
     * @param context correlator of this socket
     *
     * @exception IOException lots of I/O errors can occur
     * @exception SslException problems negotiating SSL
     */
    public SslSocket(Socket socket,
            boolean secure,
            CipherSuites config,
            boolean client,
            Object context
            )
    throws
    IOException, SslException {

        initialize(
                socket, secure, config, client,
                socket.getPort(), context
                );
    }

    /**
     * Updates the configuration used by this connection.
     *
     * @param config to be used for this connection
     * @exception IOException if one occurs reprogramming the socket
     */
    public void setConfig(CipherSuites config)
    throws IOException {
        if (config == null)
            throw new CertificateException2(1);

        connection.reader.setOptions(config);
    }

    /**
     * Closes the socket.
     */
    public void close()
    throws IOException {
        if (connection.state == SslConnection.STATE_OPEN_DEFERRED) {

            if (this == plainSocket) {
                super.close();
            } else {
                plainSocket.close();
            }

            return;
        }

        connection.shutdown();
    }

    /**
     * Obtains a stream which can be used to send data.
     */
    public OutputStream getOutputStream()
    throws IOException {
        return connection.getOutputStream();
    }

    /**
     * Obtains a stream which can be used to receive data.
     */
    public InputStream getInputStream()
    throws IOException {
        return connection.getInputStream();
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //  Return information about the other side
    //

    /**
     * Returns the client mode given when this socket was created.
     */
    public boolean isClientMode() {
        return clientMode;
    }

    /**
     * Returns the address of the other computer to which this socket
     * is connected.
     */
    public InetAddress getInetAddress() {
        return (this == plainSocket)
                ? super.getInetAddress()
                : plainSocket.getInetAddress();
    }

    /**
     * Gets the local address to which the socket is bound.
     */
    public InetAddress getLocalAddress() {
        return (this == plainSocket)
                ? super.getLocalAddress()
                : plainSocket.getLocalAddress();
    }

    /**
     * Returns the remote port number to which this socket is connected.
     */
    public int getPort() {
        return (this == plainSocket)
                ? super.getPort()
                : plainSocket.getPort();
    }

    /**
     * Returns the local port number to which this socket is connected.
     */
    public int getLocalPort() {
        return (this == plainSocket)
                ? super.getLocalPort()
                : plainSocket.getLocalPort();
    }

    /**
     * Sets the SO_TIMEOUT value of the underlying socket.
     */
    public synchronized void setSoTimeout(int newTimeout)
    throws SocketException {
        if (this == plainSocket)
            super.setSoTimeout(newTimeout);
        else
            plainSocket.setSoTimeout(newTimeout);
        soTimeout = newTimeout;
    }

    /**
     * Returns the SO_TIMEOUT value of the underlying socket.
     */
    public synchronized int getSoTimeout()
    throws SocketException {
        return (this == plainSocket)
                ? super.getSoTimeout()
                : plainSocket.getSoTimeout();
    }

    /**
     * Sets the SO_LINGER value for this socket.
     * In this method, the operation is delegated to the plainSocket
     */
    public void setSoLinger(boolean on, int val)
    throws SocketException {
        if (this == plainSocket)
            super.setSoLinger(on, val);
        else
            plainSocket.setSoLinger(on, val);
    }

    /**
     * Returns the current SO_LINGER value for this socket.
     */
    public int getSoLinger()
    throws SocketException {
        return (this == plainSocket)
                ? super.getSoLinger()
                : plainSocket.getSoLinger();
    }

    /**
     * Sets the TCP_NODELAY value for this socket.
     */
    public void setTcpNoDelay(boolean on)
    throws SocketException {
        // Set the plainSocket TcpNoDelay
        if (this == plainSocket)
            super.setTcpNoDelay(on);
        else
            plainSocket.setTcpNoDelay(on);
    }

    /**
     * Returns the TCP_NODELAY value for this socket.
     */
    public boolean getTcpNoDelay()
    throws SocketException {
        return (this == plainSocket)
                ? super.getTcpNoDelay()
                : plainSocket.getTcpNoDelay();
    }

    /**
     * Returns a human readable description of the socket.
     */
    public String toString() {
        return new StringBuffer(decode("")).append((this == plainSocket) ? super.toString() : plainSocket.toString()).append("").toString();
    }

    /**
     * Returns the pending session.
     */
    public Session getHttpConnection() {
        return connection.getPendingSession();
    }

    /**
     * Returns a description of the pending session's cipher suite.
     */
    public String getSessionInfo() {
        return (connection.state == SslConnection.STATE_OPEN_DEFERRED)
                ? decode("")
                : CipherSuites.suiteName(connection.getPendingSession().cipherSuite);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Get session info.
    // Note that this info is from the pending session, not necessarily the current one.

    /**
     * Returns a constant cipher name string.
     */
    public String getCipherName() {
        return decode("");
    }

    /**
     * Returns the certificate chain used when sending messages.
     * This is not necessarily the current session.
     */
    public Certificate2 getSslOutputStream() {
        return connection.getPendingSession().localCertificate;
    }

    /**
     * Returns the certificate chain received from the peer.
     * This is not necessarily the current session.
     */
    public Certificate2 getSslInputStream() {
        return (connection.state == SslConnection.STATE_OPEN_DEFERRED)
                ? null
                : connection.getPendingSession().peerCertificate;

    }


    ////////////////////////////////////////////////////////////////////////////
    // Convenience methods
    //

    /**
     * Returns the correlator assigned when this socket was created.
     */
    public Object getCorrelator() {
        return correlator;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
            case 0:
                key = 34;
                break;
            case 1:
                key = 7;
                break;
            case 2:
                key = 72;
                break;
            case 3:
                key = 41;
                break;
            default:
                key = 90;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }

}

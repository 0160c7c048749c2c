package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A server socket whose accepted connections are SSL sockets.
 */
public class SslServerSocket extends ServerSocket {

    private CipherSuites config; // of accepted connections
    private Object context; // of accepted connections


    /**
     * Constructs an SSL server socket.
     *
     * @param port on which port the socket listens
     * @param config to be used for client connections
     * @param context passed on accepted SslSockets
     */
    public SslServerSocket(int port,
            CipherSuites config,
            Object context)
    throws IOException {
        super(port);
        this.config = config;
        this.context = context;
    }

    /**
     * @param port on which port the socket listens
     * @param queueDepth new connection wait queue length
     * @param bindAddr network address used
     * @param config to be used for client connections
     * @param context passed on accepted SslSockets
     */
    public SslServerSocket(int port,
            int queueDepth,
            InetAddress bindAddr,
            CipherSuites config,
            Object context)
    throws IOException {
        super(port, queueDepth, bindAddr);
        this.config = config;
        this.context = context;
    }

    /**
     * @param port on which port the socket listens
     * @param queueDepth new connection wait queue length
     * @param config to be used for client connections
     * @param context passed on accepted SslSockets
     */
    public SslServerSocket(int port,
            int queueDepth,
            CipherSuites config,
            Object context)
    throws IOException {
        super(port, queueDepth);
        this.config = config;
        this.context = context;
    }

    /**
     * Grabs new connections, returning an SSL socket.
     */
    public Socket accept()
    throws IOException {
        // We create a SslSocket passing the context as "correlator".
        return new SslSocket(super.accept(), false, config, true, context);
    }

    /**
     * Returns the configuration object used for accepted sockets.
     */
    public CipherSuites getConfig() {
        return config;
    }

    /**
     * Returns the context object used when creating accepted
     * sockets.
     */
    public Object getContext() {
        return context;
    }

    /**
     * Returns a human readable description of the socket.
     */
    public String toString() {
        return new StringBuffer(decode("")).append(super.toString()).append("").toString();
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
                key = 7;
                break;
            case 1:
                key = 119;
                break;
            case 2:
                key = 58;
                break;
            case 3:
                key = 67;
                break;
            default:
                key = 98;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }
}

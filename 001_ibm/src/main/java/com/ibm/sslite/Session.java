package com.ibm.sslite;

import java.net.InetAddress;
import java.util.Vector;

/**
 * An SSL session: the negotiated suite and master secret that connections to
 * the same peer may resume, kept in the cache of the options.
 */
public class Session {

    byte[] sessionId;
    int protocolVersion;
    short cipherSuite;
    byte[] masterSecret;

    /**
     * The peer's certificate chain and the local key entry with its chain.
     */
    Certificate2 peerCertificate;
    Certificate2 localCertificate;

    private final Vector cache;
    private final InetAddress peerAddress;
    private final int port;
    private final long expires;

    /**
     * A new client session with a peer.
     */
    Session(Vector cache, InetAddress peerAddress, int port, int lifetime) {
        this.cache = cache;
        this.peerAddress = peerAddress;
        this.port = port;
        this.expires = System.currentTimeMillis() + lifetime;
    }

    /**
     * A new server session with a fresh id; only the null compression is used.
     */
    Session(Vector cache, byte compression, short cipherSuite, InetAddress peerAddress, int lifetime) {
        this(cache, peerAddress, 0, lifetime);
        this.cipherSuite = cipherSuite;
        ByteUtil.fillRandom(this.sessionId = new byte[32], 0, 32);
    }

    /**
     * Returns the standard name of the session's cipher suite.
     */
    public String getCipherSuite() {
        return CipherSuites.suiteName(cipherSuite);
    }

    private boolean isValid() {
        return System.currentTimeMillis() < expires;
    }

    /**
     * Finds a cached session with the peer that the options still allow,
     * or starts a new one.
     */
    static Session lookup(CipherSuites options, InetAddress peerAddress, int port, int lifetime) {
        Vector cache = options.sessionCache;
        synchronized (cache) {
            for (int i = cache.size() - 1; i >= 0; i--) {
                Session session = (Session) cache.elementAt(i);
                if (!session.isValid()) {
                    cache.removeElementAt(i);
                } else if (session.port == port && session.peerAddress != null
                        && session.peerAddress.equals(peerAddress)) {
                    for (int j = 0; j < options.cipherSuites.length; j++) {
                        if (options.cipherSuites[j] == session.cipherSuite) {
                            return session;
                        }
                    }
                }
            }
        }
        return new Session(cache, peerAddress, port, lifetime);
    }

    /**
     * Finds the cached session a client hello asks to resume, when the hello
     * offers its cipher suite and the null compression.
     */
    static Session lookup(Vector cache, int version, byte[] hello, int idOffset, int idLength,
            int suitesOffset, int suitesLength, int format, int compOffset, int compLength) {
        synchronized (cache) {
            for (int i = cache.size() - 1; i >= 0; i--) {
                Session session = (Session) cache.elementAt(i);
                if (!session.isValid()) {
                    cache.removeElementAt(i);
                    continue;
                }
                if (session.protocolVersion != version || session.sessionId.length != idLength
                        || !ByteUtil.regionEquals(hello, idOffset, session.sessionId, 0, idLength)) {
                    continue;
                }
                boolean plain = compLength == 0;
                for (int at = compOffset; at < compOffset + compLength; at++) {
                    plain |= hello[at] == 0;
                }
                int step = format == 0 ? 3 : 2;
                for (int at = suitesOffset; plain && at + step <= suitesOffset + suitesLength; at += step) {
                    if ((format != 0 || hello[at] == 0)
                            && ByteUtil.readShort(hello, at + step - 2) == (session.cipherSuite & 0xffff)) {
                        return session;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Caches a session whose handshake has finished.
     */
    static void register(Session session, SslConnection connection) {
        synchronized (session.cache) {
            if (session.sessionId != null && session.sessionId.length != 0
                    && !session.cache.contains(session)) {
                session.cache.addElement(session);
            }
        }
    }

    /**
     * A connection is done with a session; unless it may be resumed, it
     * leaves the cache.
     */
    static void release(Session session, SslConnection connection, boolean resumable) {
        if (session != null && !resumable) {
            session.cache.removeElement(session);
        }
    }
}

package com.ibm.jsse;

import com.ibm.sslite.Session;

/**
 * The correlator a socket configured with a JsseSslContext carries: its side,
 * whether a handshake may set up a new session, and the session it ends with.
 */
final class HandshakeState
{

    final boolean clientMode;

    final boolean accepted;

    Session session;

    HandshakeState(boolean clientMode, boolean accepted)
    {
        this.clientMode = clientMode;
        this.accepted = accepted;
    }

    /**
     * Records the session a finished handshake ends with.
     */
    boolean checkSession(Session session)
    {
        this.session = session;
        return true;
    }
}

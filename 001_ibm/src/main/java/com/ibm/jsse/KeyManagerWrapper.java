package com.ibm.jsse;

import javax.net.ssl.KeyManager;

/**
 * A key manager that carries an engine key: a Certificate2 key entry or a
 * key source.
 */
final class KeyManagerWrapper implements KeyManager
{

    final Object keyManager;

    KeyManagerWrapper(Object keyManager)
    {
        this.keyManager = keyManager;
    }
}

package com.ibm.net.ssl;

/**
 * A key manager of this package for X.509 keys.
 */
public interface X509KeyManager {
}

package com.ibm.net.ssl;

/**
 * A trust manager of this package for X.509 certificate chains.
 */
public interface X509TrustManager {
}

package com.ibm.sslite;

/**
 * A key source kind named by Certificate2.toString.
 */
abstract class EcPublicKey extends PublicKeyInfo {
}

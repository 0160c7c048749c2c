package com.ibm.sslite;

import java.math.BigInteger;

/**
 * A key source kind named by Certificate2.toString; a token connection.
 */
abstract class Connection extends PublicKeyInfo {

    static final BigInteger ZERO = BigInteger.valueOf(0);
}

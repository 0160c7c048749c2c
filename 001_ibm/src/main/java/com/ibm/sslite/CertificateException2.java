package com.ibm.sslite;

/**
 * Thrown when a certificate, key or revocation entry cannot be used.
 * The reason code tells what went wrong.
 */
public class CertificateException2 extends RuntimeException {

    /**
     * Contains the reason for the failure.
     */
    public int reason;

    public CertificateException2(int reason) {
        this.reason = reason;
    }

    /**
     * Used to describe what happened.
     */
    public String getMessage() {
        return String.valueOf(reason);
    }
}

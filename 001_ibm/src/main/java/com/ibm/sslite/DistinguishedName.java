package com.ibm.sslite;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, kept as its DER encoding inside a larger buffer.
 */
public class DistinguishedName {

    private final byte[] data;
    private final int offset;
    private final int length;

    public DistinguishedName(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Tells whether another name has the same encoding.
     */
    public boolean matches(DistinguishedName other) {
        return other != null && other.length == length
            && ByteUtil.regionEquals(data, offset, other.data, other.offset, length);
    }

    /**
     * Returns the name in the string form of RFC 2253.
     */
    public String toString() {
        byte[] encoded = new byte[length];
        System.arraycopy(data, offset, encoded, 0, length);
        return new X500Principal(encoded).getName();
    }
}

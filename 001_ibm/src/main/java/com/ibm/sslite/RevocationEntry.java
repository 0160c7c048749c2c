package com.ibm.sslite;

import java.math.BigInteger;
import java.util.Date;

/**
 * A parsed X.509 certificate revocation list.
 */
public class RevocationEntry {

    Certificate2 owner;
    byte[] data;
    int start;
    int end;
    Date date;
    Date validUntil;
    BigInteger[] values = new BigInteger[2];
    RevocationEntry next;
    boolean qualified;
    DistinguishedName issuerName;

    /**
     * Parses a revocation list from its DER encoding.
     */
    public RevocationEntry(byte[] data) {
        int[] pos = new int[2];
        this.data = data;
        int offset = Certificate2.readTagLength(data, Certificate2.readTagLength(data, 0, pos), pos);
        int limit = pos[0];
        if (data[offset] == 2) {
            // Version
            Certificate2.readTagLength(data, offset, pos);
            offset = pos[0];
        }
        // Signature algorithm, then the issuer name
        Certificate2.readTagLength(data, offset, pos);
        offset = pos[0];
        Certificate2.readTagLength(data, offset, pos);
        issuerName = new DistinguishedName(data, offset, pos[0] - offset);
        date = Certificate2.parseTime(data, pos[0], pos);
        if (pos[0] < limit && (data[pos[0]] == 0x17 || data[pos[0]] == 0x18)) {
            validUntil = Certificate2.parseTime(data, pos[0], pos);
        }
        if (pos[0] < limit && data[pos[0]] == 0x30) {
            start = Certificate2.readTagLength(data, pos[0], pos);
            end = pos[0];
        }
        if (pos[0] < limit && data[pos[0]] == (byte) 0xa0) {
            offset = Certificate2.readTagLength(data, pos[0], pos);
            for (int i = 0; i < 2; i++) {
                // CRL number (2.5.29.20), then the base of a delta CRL (2.5.29.27)
                int value = Certificate2.findTaggedValue(data, offset, i == 0 ? 0x4da7a : 0x4da81, pos);
                if (value > 0) {
                    ByteUtil.parseInteger(data, value, values, i, pos);
                }
            }
        }
    }

    /**
     * Tells whether the list was issued under the subject name of a certificate.
     */
    boolean matches(Certificate2 issuer) {
        return issuerName.matches(issuer.getSubjectName());
    }

    /**
     * Tells whether another entry holds the same list.
     */
    boolean matches(RevocationEntry other) {
        return other.data.length == data.length
            && ByteUtil.regionEquals(data, 0, other.data, 0, data.length);
    }
}

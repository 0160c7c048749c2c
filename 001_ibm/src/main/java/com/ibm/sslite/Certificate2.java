/*
 * Parses and holds a DER certificate, a bare public key or a private key, keeping offsets into the
 * encoded bytes instead of copying fields, and uses the key values for RSA and DSA signing,
 * verification and block encryption. The constructors fill the offsets, dates and key arrays
 * through readTagLength, parseAlgorithm and parseTime, and status then records which inputs were
 * present and guards later calls. Chains form through each certificate's issuer field: linkIssuer,
 * called on the candidate issuer, matches names and verifies the signature, while resolveIssuer
 * and isTrustedRoot walk the links upward. Revocation entries sit in a date-ordered list on the
 * issuer and are searched by serial number in findRevocation, which caches its result per list
 * head.
 */
package com.ibm.sslite;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Most fields are offsets into encoded rather than copies, so encoded must not change after
 * construction or every offset goes stale.
 */
public class Certificate2 {

    /**
     * Values stored in status: 0 for a certificate parsed without a private key, TYPE_PAIR for a
     * certificate with its private key, TYPE_FULL for a key with no certificate, TYPE_EXTENDED for
     * a bare encoded public key.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_PAIR = 2;
    public static final int TYPE_FULL = 5;
    public static final int TYPE_EXTENDED = 6;

    /**
     * Digest modes for encode: MODE_PAIR picks MD2, MODE_SIGN MD5 and MODE_FULL SHA-1; they share
     * values with the signature codes parseAlgorithm returns, so algorithmType can be passed
     * straight to verifySignature.
     */
    public static final int MODE_PAIR = 2;
    public static final int MODE_SIGN = 4;
    public static final int MODE_FULL = 5;
    
    /**
     * Bits in the upper half of the pair or algorithm argument of generateSignature and
     * verifySignature; the lower 16 bits hold the digest mode, and any nonzero upper half also
     * drops the DigestInfo prefix for RSA.
     */
    public static final int FLAG_HASH_SHA    = 0x10000;
    public static final int FLAG_SIGN_ALG    = 0x1000000;

    public static final int STATE_ACTIVE = 1;
    public static final int STATE_INACTIVE = 0;
    int status;

    /**
     * The whole DER encoding; for key-only objects getEncoded fills it lazily from the public
     * integers.
     */
    byte[] encoded;
    int algorithmType;
    /**
     * 1 for an RSA key and TYPE_NONE (0) for a DSA key; the main constructor briefly uses it to
     * hold the offset of the public key info.
     */
    int keyType;
    
    // Certificate Fields
    int tbsOffset;
    /**
     * tbsOffset, issuerOffset and subjectOffset mark the start of the whole element including its
     * header, and their lengths cover header plus content, so the byte ranges can be compared or
     * hashed as complete DER elements.
     */
    int tbsLength;
    /**
     * sigOffset points past the unused-bits byte of the signature bit string, so sigLength counts
     * only signature bytes.
     */
    int sigOffset;
    int sigLength;
    int issuerOffset;
    int issuerLength;
    int subjectOffset;
    int subjectLength;
    /**
     * Byte length of the first public value, for example (2048 + 7) / 8 = 256 for a 2048-bit
     * modulus; linkIssuer requires an RSA signature to be exactly this long.
     */
    int keyLength;
    /**
     * Unlike the name offsets, serialOffset and serialLength cover only the integer's content
     * bytes, which is what findRevocation compares.
     */
    int serialOffset;
    int serialLength;
    /**
     * Content start of the [3] tagged field, or 0 when it is absent, which isTrustedRoot uses to
     * skip the search.
     */
    int extensionsOffset;
    
    // Key Fields
    BigInteger[] publicKeyValues;
    /**
     * Private values in the order decryptBlock and generateSignature expect: eight for RSA and
     * five for DSA, as checked in the main constructor.
     */
    BigInteger[] rawKeyValues;
    
    // Certificate Chain
    Certificate2 issuer;
    /**
     * Set on the first resolveIssuer call so the self-signed check runs at most once.
     */
    boolean chainChecked;
    /**
     * Cached by computeChainLength; 0 means not yet computed.
     */
    int chainLength;

    // Validity Fields
    Date notBefore;
    Date notAfter;
    String host;
    String label;
    
    // Public Key
    PublicKeyInfo publicKey;
    
    /**
     * Set nowhere in this class; no method here reads it.
     */
    int flags;
    
    String subjectName;

    // Revocation
    RevocationEntry revocations;
    /**
     * 26 when addEntry found the revocation list out of order, otherwise 0; reported by
     * checkRevocationStatus.
     */
    int pendingError;

    /**
     * Cache for findRevocation: lastSource is the issuer's list head that was searched, lastMatch
     * the entry that held the serial, matchOffset the position after the revocation date and
     * matchDate that date, or null when not revoked.
     */
    RevocationEntry lastMatch;
    RevocationEntry lastSource;
    int matchOffset;
    Date matchDate;

    static final BigInteger ROOT_MODULUS = 
        new BigInteger(1, ByteUtil.decodeHex(decodeString("")));
    /**
     * Bit 0 means isTrustedRoot has already run, bit 1 holds its answer.
     */
    int verifyFlags;
    
    /**
     * Fields written in order by encodeTime after the year; index 1 is MONTH, which encodeTime
     * shifts from zero-based to one-based.
     */
    private static int[] CALENDAR_FIELDS = {
        Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, 
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    /**
     * As used throughout, returns the content start of the element at offset and writes the offset
     * just past the element into pos[0].
     */
    static final int readTagLength(byte[] encoded, int offset, int[] pos) {
        return ByteUtil.readTagLength(encoded, offset, pos);
    }
    
    static final int transform(byte[] data, int offset, int length, int pair, byte[] aux) {
        return ByteUtil.transform(data, offset, length, pair, aux);
    }

    /**
     * Reads an AlgorithmIdentifier at pos, identifies its OID by hashValue and returns a type
     * code; for key algorithms it also parses the public key into publicKeyValues. The certificate
     * flag says whether a signature algorithm (type above 1) or a key algorithm (0 or 1) is
     * expected, and any other combination, unknown OID or non-OID first element throws code 2. On
     * return offset[0] is at the end of the identifier, or past the key for key algorithms.
     */
    private int parseAlgorithm(byte[] encoded, int pos, int[] offset, boolean certificate) {
        int dataLength = readTagLength(encoded, pos, offset);
        if (encoded[dataLength] == 6) {
            // End of the whole identifier, kept because hashValue moves offset[0] to the end of
            // the OID.
            int saved = offset[0];
            int type;
            // Key algorithms give 0 or 1, signature algorithms the digest mode or 27
            switch (hashValue(encoded, dataLength, offset)) {
            case -863830301:
                type = 1;
                break;
            case -863830300:
                type = 2;
                break;
            case -863830298:
                type = 4;
                break;
            case -863830297:
            case 598560482:
                type = 5;
                break;
            case 598560465:
            case 1744466510:
                type = 0;
                break;
            case 598560466:
            case 598560480:
            case 1744466512:
                type = 27;
                break;
            default:
                throw new CertificateException2(2);
            }

            // The XOR binds last, so this reads certificate ^ (type <= 1): it passes a signature
            // type when certificate is true and a key type when it is false.
            if (certificate ^ type <= 1) {
                // A signature algorithm, or type 27 with nothing after its OID, carries no values,
                // so the position jumps to the end of the identifier.
                if (type > 1 && (type != 27 || offset[0] == saved)) {
                    offset[0] = saved;
                } else {
                    // RSA keys follow the identifier in a bit string, so the +1 skips its
                    // unused-bits byte; DSA and type 27 instead read the parameters that follow
                    // the OID.
                    dataLength = type == 1
                        ? readTagLength(encoded, saved, offset) + 1 : offset[0];
                    int limit = readTagLength(encoded, dataLength, offset);
                    if (this.encoded[dataLength] == 0x30) {
                        if (publicKeyValues == null) {
                            // Four slots for DSA so the public value can go in index 3 after the
                            // three parameters.
                            publicKeyValues = new BigInteger[type == 1 ? 2 : 4];
                        }
                        for (int i = 0; i < (type == 1 ? 2 : 3); i++) {
                            limit = ByteUtil.parseInteger(this.encoded, limit, publicKeyValues, i, offset);
                        }
                    }
                    if (publicKeyValues != null) {
                        if (type == 0) {
                            // For DSA the public value sits in the bit string after the
                            // identifier, again past its unused-bits byte.
                            limit = readTagLength(encoded, limit, offset) + 1;
                            ByteUtil.parseInteger(this.encoded, limit, publicKeyValues, 3, offset);
                        }
                        keyLength = (publicKeyValues[0].bitLength() + 7) / 8;
                    }
                }
                return type;
            }
        }
        throw new CertificateException2(2);
    }
    
    /**
     * Sums 3 + encoding length for this certificate and each linked issuer until a self-signed or
     * unlinked one, for example 3 + 1000 + 3 + 800 = 1806 for two certificates. The value is
     * cached and never recomputed, so issuers linked later are not counted.
     */
    int computeChainLength() {
        if (chainLength == 0) {
            Certificate2 certificate = this;
            do {
                chainLength += 3 + certificate.encoded.length;
                if (certificate.issuer == certificate || certificate.issuer == null) {
                    break;
                }
                certificate = certificate.issuer;
            } while (true);
        }
        return chainLength;
    }
    
    /**
     * Hashes the data range with the digest picked by type; a nonzero prefix argument prepends a
     * DigestInfo header taken from ByteUtil.digestInfoPrefixes. Sizes: 16 bytes for MD2 or MD5, 20
     * for SHA-1, and with the header 18 + 16 = 34 or 15 + 20 = 35.
     */
    byte[] encode(byte[] data, int offset, int length, int type, int prefix) {
        if (type != MODE_SIGN && type != MODE_FULL && type != MODE_PAIR) {
            throw new CertificateException2(1);
        }
        if (prefix != 0) {
            // The prefix argument only acts as a flag; its length comes from the digest.
            prefix = type == MODE_FULL ? 15 : 18;
        }             
        byte[] result = new byte[prefix + (type == MODE_FULL ? 20 : 16)];
        int start = 28;
        if (type == MODE_SIGN) {
            ByteUtil.md5Digest(null, data, offset, length, result, prefix);
        } else if (type == MODE_PAIR) {
            ByteUtil.md2Digest(null, data, offset, length, result, prefix);
        } else {
            ByteUtil.sha1Digest(null, data, offset, length, result, prefix);
            start = 46;
        }
        
        if (prefix != 0) {
            System.arraycopy(ByteUtil.digestInfoPrefixes, start, result, 0, prefix);
            if (type == MODE_PAIR) {
                // MD2 reuses the header copied for MD5 with byte 13 set to 2.
                result[13] = MODE_PAIR;
            }
        }
        return result;
    }

    /**
     * Builds a key-only object from integer values: two values mean RSA, any other count DSA.
     * getEncoded runs before the private values are stored, so encoded holds only the public
     * integers.
     */
    Certificate2(BigInteger[] publicKeyValues, BigInteger[] rawKeyValues,
        String hostName) {
        this.publicKeyValues = publicKeyValues.clone();
        this.keyType = publicKeyValues.length == 2 ? 1 : TYPE_NONE;
        this.keyLength = (this.publicKeyValues[0].bitLength() + 7) / 8;

        getEncoded();

        if (rawKeyValues != null) {
            this.rawKeyValues = rawKeyValues.clone();
        }

        this.host = hostName;
        status = TYPE_FULL;
    }

    public Certificate2(byte[] encoded, String hostName)
        throws CertificateException2 {
        this(encoded, null, hostName);
    }

    /**
     * Accepts a certificate, a bare public key, a private key, or a certificate with its private
     * key; throws code 1 when both arrays are null and code 2 when the certificate cannot be
     * parsed or the private key does not fit it.
     */
    public Certificate2(byte[] encoded, byte[] privateKeyBytes, String hostName)
        throws CertificateException2 {
        int[] pos = new int[1];

        this.host = hostName;
        if (encoded == null && privateKeyBytes == null) {
            throw new CertificateException2(1);
        }

        this.encoded = encoded;
        parse: {
            if (encoded != null) {
                try {
                    // Parse Certificate
                    tbsOffset = readTagLength(encoded, 0, pos);
                    // tbsOffset is the start of the first inner element, and entryStart the start
                    // of that element's content.
                    int entryStart = readTagLength(encoded, tbsOffset, pos);
                    tbsLength = pos[0] - tbsOffset;
                    // When the first inner element begins with an OID the input is a public key
                    // info, not a certificate.
                    if (encoded[entryStart] == 6) {
                        // A bare public key
                        if (privateKeyBytes != null) {
                            // Only the local copy is cleared; this.encoded keeps the bytes, but
                            // the later checks treat the input as key-only and set TYPE_FULL.
                            encoded = null;
                            break parse;
                        }
                        keyType = parseAlgorithm(encoded, tbsOffset, pos, false);
                        status = TYPE_EXTENDED;
                        return;
                    }
                    // Skips the outer signature algorithm; the inner copy inside the TBS part
                    // gives algorithmType below.
                    readTagLength(encoded, pos[0], pos);
                    sigOffset = readTagLength(encoded, pos[0], pos) + 1;
                    sigLength = pos[0] - sigOffset;
                    // An explicit [0] version field comes first when present and is stepped over.
                    if (encoded[entryStart] == (byte) 0xa0) {
                        readTagLength(encoded, entryStart, pos);
                        entryStart = pos[0];
                    }
                    serialOffset = readTagLength(encoded, entryStart, pos);
                    serialLength = pos[0] - serialOffset;
                    algorithmType = parseAlgorithm(encoded, pos[0], pos, true);
                    issuerOffset = pos[0];
                    readTagLength(encoded, issuerOffset, pos);
                    issuerLength = pos[0] - issuerOffset;
                    entryStart = readTagLength(encoded, pos[0], pos);
                    notBefore = parseTime(encoded, entryStart, pos);
                    notAfter = parseTime(encoded, pos[0], pos);
                    subjectOffset = pos[0];
                    readTagLength(encoded, subjectOffset, pos);
                    subjectLength = pos[0] - subjectOffset;
                    keyType = readTagLength(encoded, pos[0], pos);
                    // Optional [1], [2] and [3] fields may follow the key info; only the [3]
                    // content start is kept.
                    for (byte b = (byte) 0xa1; b <= (byte) 0xa3; b++) {
                        if (encoded[pos[0]] == b) {
                            entryStart = readTagLength(encoded, pos[0], pos);
                            if (b == (byte) 0xa3) {
                                extensionsOffset = entryStart;
                            }
                        }
                    }
                    keyType = parseAlgorithm(encoded, keyType, pos, false);
                } catch (Throwable ignore) {
                    publicKeyValues = null;
                }

                if (publicKeyValues == null) {
                    throw new CertificateException2(2);
                }
            }
        }

        if (privateKeyBytes != null) {
            try {
                // parseIntegers is tried first; the fallback below handles a sequence that starts
                // with a zero version.
                rawKeyValues = ByteUtil.parseIntegers(privateKeyBytes, 0, null);
            } catch (RuntimeException originalException) {
                try {
                    // Fall back to a sequence of a version and the key integers
                    BigInteger[] values = new BigInteger[8];
                    int count = 0;
                    int pos1 = 0;
                    pos1 = readTagLength(privateKeyBytes, pos1, pos);
                    // Requires one outer sequence spanning the whole array whose content starts
                    // with the three bytes 02 01 00, an integer of value 0.
                    if (privateKeyBytes[0] == 48 && pos[0] == privateKeyBytes.length
                        && ByteUtil.readNumber(privateKeyBytes, pos1, 3) == (2 << 16 | 1 << 8)) {
                        pos1 += 3;
                        for (; pos1 < privateKeyBytes.length; count++) {
                            pos1 = ByteUtil.parseInteger(privateKeyBytes, pos1, values, count, pos);
                        }
                        // Eight integers are taken as RSA and five as DSA; any other count leaves
                        // rawKeyValues null, so the first exception is rethrown.
                        if (count == 8 || count == 5) {
                            // Swaps the second and third values for RSA, or the fourth and fifth
                            // for DSA, so the public values land at indices 0 and 2 for RSA and 0,
                            // 1, 2 and 4 for DSA, as read below.
                            int m = count == 8 ? 1 : 3;
                            BigInteger tmp = values[m];
                            values[m] = values[m + 1];
                            values[m + 1] = tmp;

                            rawKeyValues = new BigInteger[count];
                            System.arraycopy(values, 0, rawKeyValues, 0, count);
                        }
                    }
                } catch (Exception ignore) {
                }
                if (rawKeyValues == null) {
                    throw originalException; // Throw the original exception
                }
            }
            // With a certificate, the private value count must match the key type parsed from it:
            // five for DSA, eight for RSA.
            if (encoded != null 
                && ((keyType == TYPE_NONE && rawKeyValues.length != 5)
                    || (keyType == 1 && rawKeyValues.length != 8))) {
                throw new CertificateException2(2);
            }
            keyType = rawKeyValues.length == 5 ? TYPE_NONE : 1;
            
            // Only reached without a certificate; publicKeyValues is then built from the private
            // values.
            if (publicKeyValues == null) {
                if (rawKeyValues.length == 5) {
                    publicKeyValues = new BigInteger[4];
                    publicKeyValues[0] = rawKeyValues[0];
                    publicKeyValues[1] = rawKeyValues[1];
                    publicKeyValues[2] = rawKeyValues[2];
                    publicKeyValues[3] = rawKeyValues[4];
                } else {
                    publicKeyValues = new BigInteger[2]; 
                    publicKeyValues[0] = rawKeyValues[0];
                    publicKeyValues[1] = rawKeyValues[2];
                }
            }
            status = encoded != null ? TYPE_PAIR : TYPE_FULL;
        }
    }

    public final String getHost() {
        return host;
    }

    public final int getStatus() {
        return status;
    }
    
    public PublicKeyInfo getPublicKey() {
        return publicKey;
    }

    /**
     * Byte comparison of whole encodings, so two objects parsed from the same bytes count as the
     * same certificate.
     */
    public boolean isSameCertificate(Certificate2 certificate) {
        return this == certificate || certificate != null
            && encoded.length == certificate.encoded.length
            && ByteUtil.regionEquals(encoded, 0, certificate.encoded, 0,
            encoded.length);
    }

    /**
     * Called on the candidate issuer: tries to link it above chain, or above this itself when
     * chain == this, which checks for a self-signed root. If this already appears in chain's
     * links, the certificate below it is relinked; otherwise this must match the last
     * certificate's issuer name and verify its signature. Success still fails with code 25 when
     * the linked certificate is revoked; other failures are 10 for a name mismatch, 11 for an
     * unusable algorithm and 14 for a bad signature.
     */
    public boolean linkIssuer(Certificate2 chain, boolean throwException)
        throws CertificateException2 {
        if (status > TYPE_PAIR || chain.status > TYPE_PAIR) {
            throw new CertificateException2(1);
        }

        Certificate2 child = chain;
        Certificate2 certificate = chain;
        int error;
        check: {
            if (chain != this) {
                while (true) {
                    // Are we the certificate
                    if (isSameCertificate(certificate)) {
                        // When chain itself is this certificate there is no child below it, so the
                        // existing issuer link is kept.
                        child.issuer = child == certificate ? issuer : this;
                        if (!child.findRevocation()) {
                            return true;
                        }
                        error = 25;
                        break check;
                    }
                    if (certificate.issuer == null) {
                        break;
                    }
                    // A self-signed end stops the walk: without throwException it returns false,
                    // with it the walk ends here and this is checked as the issuer of that
                    // self-signed certificate.
                    if (certificate.issuer == certificate) {
                        // Self signed
                        if (!throwException) {
                            return false;
                        }
                        break;    
                    }
                    child = certificate;
                    certificate = certificate.resolveIssuer();
                }
            }

            // Issuer and subject are equal
            if (certificate.issuerLength == subjectLength
                && ByteUtil.regionEquals(certificate.encoded, certificate.issuerOffset, encoded, subjectOffset,
                    certificate.issuerLength)) {
                // Verify Signature
                int type = 0;
                // RSA needs a signature exactly keyLength bytes long and a digest code of 2, 4 or
                // 5; a DSA key accepts only type 27, verified with SHA-1.
                if (keyType == 1) {
                    if (certificate.algorithmType <= 5
                        && certificate.sigLength == keyLength) {
                        type = certificate.algorithmType;
                        switch (type) {
                        case MODE_PAIR:
                        case MODE_SIGN:
                        case MODE_FULL:
                            break;
                        default:
                            type = 0;
                        }
                    }
                } else if (certificate.algorithmType == 27) {
                    type = 5;
                }
                if (type == 0) {
                    error = 11; // Invalid signature algorithm
                } else if (!verifySignature(certificate.encoded,
                    certificate.tbsOffset, certificate.tbsLength, type,
                    certificate.encoded, certificate.sigOffset,
                    certificate.sigLength)) {
                    error = 14; // Invalid certificate signature
                } else {
                    // Linking here also marks a verified self-signed root, since issuer then
                    // equals the certificate itself.
                    certificate.issuer = this;
                    if (!certificate.findRevocation()) {
                        return true;
                    }
                    error = 25;
                }
            } else {
                error = 10;
            }
        }
        if (!throwException) {
            return false;
        }
        
        throw new CertificateException2(error);
    }
    
    /**
     * Both bounds are inclusive: a time equal to notAfter or notBefore passes; expiry gives code
     * 13, not yet valid code 12, and a key-only object throws code 1.
     */
    public boolean checkValidity(boolean throwException)
        throws CertificateException2 {
        if (notBefore == null) {
            throw new CertificateException2(1);
        }
        
        long now = System.currentTimeMillis();
        int error;
        if (now > notAfter.getTime()) {
            error = 13;
        } else if (now >= notBefore.getTime()) {
            return true;
        } else {
            error = 12;
        }
        
        if (!throwException) {
            return false;
        }
        throw new CertificateException2(error);
    }

    public int getKeyType() {
        return keyType;
    }

    public int getKeyBitLength() {
        return publicKeyValues[0].bitLength();
    }

    /**
     * Returns a copy of the array, but the BigInteger values in it are shared, which holds since
     * BigInteger is immutable.
     */
    public BigInteger[] getKeyValues() {
        return publicKeyValues.clone();
    }

    public DistinguishedName getIssuerName() {
        return issuerLength != 0 ? new DistinguishedName(encoded, issuerOffset, issuerLength)
            : null;
    }

    public DistinguishedName getSubjectName() {
        return subjectLength != 0 ? new DistinguishedName(encoded, subjectOffset, subjectLength)
            : null;
    }

    /**
     * Copies the dates so callers cannot change the stored validity.
     */
    public Date[] getValidity() throws CertificateException2 {
        if (notBefore == null) {
             return null;
         }
        Date[] result = new Date[2];
        result[0] = new Date(notBefore.getTime());
        result[1] = new Date(notAfter.getTime());
        return result;
    }

    public byte[] getSerialNumber() {
        if (serialLength == 0) {
            return null;
        }
        byte[] result = new byte[serialLength];
        System.arraycopy(encoded, serialOffset, result, 0, serialLength);
        return result;
    }

    /**
     * Hashes the whole encoding without a DigestInfo header; toString uses MD5 (type 4) for its
     * fingerprint.
     */
    public byte[] digest(int type) {
        return encode(encoded, 0, encoded.length, type, 0);
    }

    /**
     * The lazy check only tries this certificate as its own issuer, through linkIssuer(this,
     * false); links to other issuers appear only after linkIssuer is called on them, and a failed
     * check is not retried.
     */
    public Certificate2 resolveIssuer() {
        if (status <= TYPE_PAIR && !chainChecked && issuer == null) {
            chainChecked = true;
            linkIssuer(this, false);
        }
        return issuer;
    }

    /**
     * Returns the DER encoding of the name this certificate was issued to.
     */
    byte[] encodedName() {
        byte[] name = new byte[subjectLength];
        System.arraycopy(encoded, subjectOffset, name, 0, subjectLength);
        return name;
    }

    /**
     * Returns a clone, so callers cannot change the bytes that the offsets refer to.
     */
    public byte[] getEncoded() {
        if (encoded == null) {
            encoded = ByteUtil.encodeIntegers(publicKeyValues);
        }
        return encoded.clone();
    }

    public byte[] getPublicKeyEncoded() {
        return ByteUtil.encodeIntegers(publicKeyValues);
    }
    
    public byte[] getRawKeyEncoded() throws CertificateException2 {
        if (rawKeyValues == null) {
            throw new CertificateException2(1);
        }
        return ByteUtil.encodeIntegers(rawKeyValues);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(512);
        buffer.append(super.toString());
        if (host != null) {
            buffer.append(decodeString("")).append(host);
        }
        if (status == TYPE_EXTENDED) {
            buffer.append(decodeString(""));
        } else if (status == TYPE_FULL) {
            buffer.append(decodeString(""));
        } else {
            DistinguishedName issuerName = getIssuerName();
            buffer.append(decodeString("")).append(issuerName);
            DistinguishedName subjectName = getSubjectName();
            // When subject and issuer match, a shorter marker replaces the repeated name.
            buffer.append(decodeString("")).append(subjectName.matches(issuerName) ? decodeString("") : subjectName.toString());
            buffer.append(decodeString("")).append(toHex(encoded, serialOffset, serialLength));
            buffer.append(decodeString("")).append(notBefore);
            buffer.append(decodeString("")).append(notAfter);
            buffer.append(decodeString("")).append(getKeyBitLength())
                .append(decodeString(""))
                .append(keyType == 1 ? decodeString("") : decodeString(""));
            // 16 bytes matches the MD5 output of digest(4).
            buffer.append(decodeString("")).append(toHex(digest(4), 0, 16));
            if (publicKey != null) {
                buffer.append(decodeString("")).append(publicKey instanceof RsaPublicKey ? decodeString("") :
                    (publicKey instanceof Connection ? decodeString("") :
                        (publicKey instanceof EcPublicKey ? decodeString("") : publicKey.getClass().getName())));
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }
    
    /**
     * Writes each byte as two hex digits, high nibble first, with a separator between bytes but
     * not before the first.
     */
    static String toHex(byte[] data, int offset, int length) {
        StringBuffer buffer = new StringBuffer();
        int b;
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                buffer.append(decodeString(""));
            }
            b = data[offset + i];
            buffer.append(decodeString("").charAt((b & 0xf0) >>> 4));
            buffer.append(decodeString("").charAt(b & 0x0f));
        }
        return buffer.toString();
    }
    
    /**
     * True only for RSA keys held by a certificate with its private key or by a key-only object.
     */
    boolean isSupported() {
        return keyType == 1 && (status == TYPE_PAIR || status == TYPE_FULL);
    }
    
    /**
     * Runs the RSA private operation with mode TYPE_PAIR; DSA keys or a missing private key throw
     * code 1.
     */
    byte[] decryptBlock(byte[] data, int offset, int length) {
        if (rawKeyValues == null || keyType == TYPE_NONE) {
            throw new CertificateException2(1);
        }
        return ByteUtil.rsaTransform(false, TYPE_PAIR, rawKeyValues, data, offset, length);
    }
    
    byte[] encryptBlock(byte[] data, int offset, int length) {
        if (keyType == TYPE_NONE) {
            throw new CertificateException2(1);
        }
        return ByteUtil.rsaTransform(true, TYPE_PAIR, publicKeyValues, data, offset, length);
    }

    /**
     * The low 16 bits of pair pick the digest, 0 meaning data is signed as given. DSA always
     * hashes with SHA-1 and no header; RSA adds the DigestInfo header only when the upper 16 bits
     * are zero. For example pair 5 signs a 35-byte SHA-1 DigestInfo with the raw RSA operation,
     * while 0x10005 passes the bare 20-byte SHA-1 hash to x931Sign.
     */
    public byte[] generateSignature(byte[] data, int offset, int length, int pair) {
        if (rawKeyValues == null) {
            throw new CertificateException2(1);
        }
        
        int digest = pair & 0xffff;
        if (digest != 0) {
            data = encode(data, offset, length,
                keyType == TYPE_NONE ? MODE_FULL : digest,
                keyType != TYPE_NONE && pair >>> 16 == 0 ? 1 : 0); 
            offset = 0;
            length = data.length;
        }
        
        // DSA
        if (keyType == TYPE_NONE) {
            // FLAG_SIGN_ALG picks mode 0 instead of TYPE_PAIR for dsaTransform.
            return ByteUtil.dsaTransform((pair & FLAG_SIGN_ALG) != 0 ? 0 : TYPE_PAIR,
                rawKeyValues, data, offset, length, null, 0, 0);
        }
        
        // RSA
        if ((pair & FLAG_HASH_SHA) != 0) {
            return ByteUtil.x931Sign(rawKeyValues, data, offset, length);
        }
        return ByteUtil.rsaTransform(true, 1, rawKeyValues, data, offset, length);
    }
    
    /**
     * Mirrors generateSignature with the public values: data is encoded the same way, then the DSA
     * or X9.31 check runs, or the signature is opened with the RSA public operation and compared
     * byte for byte. Any exception counts as a failed check.
     */
    public boolean verifySignature(byte[] data, int offset, int length,
            int algorithm, byte[] signature, int sigOffset, int sigLen) {
        int digest = algorithm & 0xffff;
        if (digest != 0) {
            data = encode(data, offset, length, 
                keyType == TYPE_NONE ? MODE_FULL : digest, // Use SHA
                keyType != TYPE_NONE && algorithm >>> 16 == 0 ? 1 : 0); 
            offset = 0;
            length = data.length;
        }
        
        try {
            if (keyType == TYPE_NONE) {
                // DSA verification succeeds only when dsaTransform hands back the same signature
                // array object.
                return ByteUtil.dsaTransform((algorithm & FLAG_SIGN_ALG) != 0 ? 1 : 3,
                    publicKeyValues, data, offset, length, signature, sigOffset, sigLen) == signature;
            }
            if ((algorithm & FLAG_HASH_SHA) != 0) {
                return ByteUtil.x931Verify(publicKeyValues, data, offset, length, signature, sigOffset,
                    sigLen);
            }
            byte[] values = ByteUtil.rsaTransform(false, 1, publicKeyValues, signature, sigOffset, sigLen);
            return values != null && values.length == length
                && ByteUtil.regionEquals(data, offset, values, 0, length);
        } catch (Exception ignore) {
            return false;
        }
    }
    
    /**
     * Returns a copy of the revocation date, or null when no entry of the issuer lists this
     * serial.
     */
    public Date getRevokedDate() {
        if (findRevocation()) {
            return new Date(matchDate.getTime());
        }
        return null;
    }           
    
    /**
     * Searches the issuer's revocation entries for this serial number. Each item between
     * entry.start and entry.end is a sequence whose first element is a serial and whose second is
     * the revocation date. The search reruns only when the issuer's list head differs from
     * lastSource; otherwise, or with no issuer, the cached matchDate decides.
     */
    public synchronized boolean findRevocation() {
        if (issuer != null && lastSource != issuer.revocations) {
            int[] pos = null;
            RevocationEntry entry = issuer.revocations;
            lastSource = entry;
            while (entry != null) {
                int limit = entry.start;
                byte[] data = entry.data;
                while (limit < entry.end) {
                    if (pos == null) {
                        pos = new int[1];
                    }
                    int content = readTagLength(data, limit, pos);
                    limit = pos[0];
                    int serialStart = readTagLength(data, content, pos);
                    if (pos[0] - serialStart == serialLength && ByteUtil.regionEquals(encoded, serialOffset, data, serialStart, serialLength)) {
                        Date date = parseTime(data, pos[0], pos);
                        // matchOffset is 0 when nothing follows the date inside the matched item,
                        // otherwise the offset after the date.
                        if (pos[0] >= limit) {
                            pos[0] = 0;
                        }
                        lastMatch = entry;
                        matchOffset = pos[0];
                        matchDate = date;
                        return true;
                    }
                }
                entry = entry.next;
            }
            matchDate = null;
            return false;
        }
        return matchDate != null;
    }
    
    /**
     * Adds a revocation entry to this certificate's list, kept newest first by date. Returns 0
     * when added or already owned here, 1 when owned by another certificate, 3 when
     * entry.matches(this) fails, and 24 when an entry at least as new either matches it on the
     * same date or has no values[1]. An ordering problem does not fail the call; it sets
     * pendingError to 26.
     */
    public synchronized int addEntry(RevocationEntry entry, boolean trusted, 
        boolean throwException) {
        
        int error = 0;             
        check: {
            if (entry.owner != this) {
                if (entry.owner != null) {
                    error = 1;
                } else if (!entry.matches(this)) {
                    error = 3;
                } else {
                    long entryTime = entry.date.getTime();
                    RevocationEntry previous = null;
                    RevocationEntry match;
                    for (match = revocations; match != null
                        && match.date.getTime() >= entryTime; match = match.next) {
                        if (match.date.getTime() == entryTime && match.matches(entry)
                            || match.values[1] == null) {
                            error = 24;
                            break check;
                        }
                        previous = match;
                    }
                    // An entry without values[1] ends the list, cutting off the older entries
                    // after it.
                    entry.next = entry.values[1] == null ? null : match;
                    if (previous != null) {
                        previous.next = entry;
                    } else {
                        revocations = entry;
                    }
                    entry.owner = this;
                    entry.qualified = trusted;

                    // Check Order
                    BigInteger previousValue;
                    BigInteger one = BigInteger.valueOf(1);
                    match = revocations;
                    // Starting one above the head makes the first comparison pass, so values[0]
                    // must fall by exactly one per entry, such as 7, 6, 5, and the last entry must
                    // lack values[1]; 7 then 5 sets code 26.
                    previousValue = match.values[0] == null ? null : match.values[0].add(one);
                    pendingError = 0;
                    while (match != null && match.values[0] != null) {
                        if (match.next == null && match.values[1] != null 
                            || !previousValue.subtract(one).equals(match.values[0])) {
                            pendingError = 26;
                            break;
                        }
                        previousValue = match.values[0];
                        match = match.next;
                    }
                }
            }
        }

        if (error != 0 && throwException) {
            throw new CertificateException2(error); 
        }

        return error;
    }
    
    /**
     * Returns 26 for a list out of order, 24 when the newest entry's validUntil has passed, and 0
     * otherwise.
     */
    public synchronized int checkRevocationStatus() {
        if (pendingError != 0) {
            return 26;
        }
        
        if (revocations != null && revocations.validUntil != null 
            && System.currentTimeMillis() > revocations.validUntil.getTime()) {
            return 24;
        }
        return 0;
    }
    
    /**
     * Copies the list into an array in list order, newest first, and returns null rather than an
     * empty array when there are no entries.
     */
    public synchronized RevocationEntry[] getEntries() {
        RevocationEntry[] retVal = null;
        RevocationEntry revocation = revocations;
        if (revocation == null) {
            return null;
        }
        int count = 0;
        while (revocation != null) {
            revocation = revocation.next;
            count++;
        }
        retVal = new RevocationEntry[count];
        count = 0;
        revocation = revocations;
        while (revocation != null) {
            retVal[count++] = revocation;
            revocation = revocation.next;
        }
        return retVal;
    }
    
    /**
     * Walks the issuer links up to a self-signed end and answers true only if some certificate has
     * a [3] item whose values include a marked element and the self-signed end holds an RSA key
     * whose modulus equals ROOT_MODULUS. The answer is cached in verifyFlags, so links added later
     * do not change it; key-only objects throw code 1.
     */
    public boolean isTrustedRoot() {
        if (status > TYPE_PAIR) {
            throw new CertificateException2(1);
        }
        if ((verifyFlags & 1) == 0) {
            boolean extensions = false;
            boolean rootKey = false;
            // Two slots because findTaggedValue also writes pos[1].
            int[] pos = new int[2];
            Certificate2 certificate = this;
            while (true) {
                int offset;
                // Only the first certificate with the marked element is searched; later ones are
                // skipped once extensions is true.
                if (!extensions && certificate.extensionsOffset > 0
                    && (offset = findTaggedValue(certificate.encoded,
                        certificate.extensionsOffset, 0x4da8b, pos)) > 0) {
                    offset = readTagLength(certificate.encoded, offset, pos);
                    int hashBound = pos[0];
                    while (offset < hashBound) {
                        if (hashValue(certificate.encoded, offset, pos) == 1155257102) {
                            extensions = true;
                            break;
                        }
                        offset = pos[0];
                    }
                }
                if (certificate.issuer == certificate) {
                    // Self signed
                    if (certificate.publicKeyValues.length == 2 &&
                            certificate.publicKeyValues[0].equals(ROOT_MODULUS)) {
                        rootKey = true;
                    }
                } else if ((certificate = certificate.resolveIssuer()) != null) {
                    // Continue search
                    continue;
                }
                // A null certificate means the walk reached an unlinked issuer, which makes the
                // answer false.
                verifyFlags |= certificate != null && extensions && rootKey 
                    ? 3 : 1;
                break;
            }
        }
        return (verifyFlags & 2) == 2;
    }
    

    /**
     * Turns one DER element into text: string types are decoded (UTF8String as one- to three-byte
     * UTF-8, BMPString as two-byte units, the others byte by byte) and anything else is written as
     * hex. With style 1, characters in specialChars and control characters below 32 become a
     * backslash and two hex digits, and the hex form gets a leading '#' and covers the whole
     * element, header included. Returns the text when buffer is null, otherwise appends to buffer
     * and returns null.
     */
    static String formatDer(int style, StringBuffer buffer, byte[] value,
        int offset, int[] pos) {
        int valueType = value[offset];
        int stringOffset = readTagLength(value, offset, pos);
        StringBuffer result = buffer == null ? new StringBuffer(pos[0]
            - stringOffset) : buffer;
        if (valueType == 0x0C || (valueType >= 0x13 && valueType <= 0x16)
            || valueType == 0x1a || valueType == 0x1b || valueType == 0x1e) {
            String specialChars = decodeString("");
            int charValue;
            while (stringOffset < pos[0]) {
                // Read Next
                if (valueType == 0x0C) {
                    charValue = value[stringOffset] & 0xff;
                    if (charValue >= 0xe0) {
                        charValue = ((charValue & 0xf) << 12)
                            | ((value[stringOffset + 1] & 0x3f) << 6)
                            | (value[stringOffset + 2] & 0x3f);
                        stringOffset += 3;
                    } else if (charValue >= 0xc0 && charValue <= 0xf0) {
                        charValue = (charValue & 0x1f) << 6
                            | value[stringOffset + 1] & 0x3f;
                        stringOffset += 2;
                    } else {
                        stringOffset++;
                    }
                } else if (valueType == 0x1e) {
                    charValue = ByteUtil
                        .readNumber(value, stringOffset, 2);
                    stringOffset += 2;
                } else {
                    // Bytes from 0x80 come out negative here and so skip escaping.
                    charValue = value[stringOffset++];
                }

                if (style != 1
                    || (specialChars.indexOf(charValue) < 0 && (charValue < 0 || charValue >= 32))) {
                    result.append((char) charValue);
                } else {
                    result.append('\\');
                    result.append(decodeString("").charAt(charValue >>> 4));
                    result.append(decodeString("").charAt(charValue & 0x0F));
                }
                // The set is reassigned after each character, so only the first character is
                // checked against the initial set.
                specialChars = decodeString("");
            }
        } else {
            // Hex dump of the value
            int shift = 4;
            if (style == 1) {
                result.append('#');
                stringOffset = offset;
            }
            // Writes the high nibble then the low one; the shift toggles 4, 0, 4 and the offset
            // moves on after the low nibble.
            while (stringOffset < pos[0]) {
                result.append(decodeString("").charAt((value[stringOffset] >> shift) & 0x0F));
                shift ^= 4;
                if (shift == 4) {
                    stringOffset++;
                }
            }
        }
        return buffer == null ? result.toString() : null;
    }

    /**
     * Mixes the content bytes of the element at offset into an int, for example content 01 02
     * gives 1, then 0 + 61 + 2 = 63, and leaves pos[0] at the element's end; parseAlgorithm and
     * findTaggedValue compare the result with fixed values.
     */
    static int hashValue(byte[] data, int offset, int[] pos) {
        int hash = 0;
        offset = readTagLength(data, offset, pos);
        while (offset < pos[0]) {
            hash = (hash >>> 16) + hash * 61 + (data[offset++] & 0xff);
        }
        return hash;
    }

    /**
     * Parses UTCTime (0x17) or GeneralizedTime (0x18) into a Date; any other tag throws code 2.
     * vals holds year, month, day, hour, minute, second, milliseconds, then offset hours and
     * minutes, and fields with fewer digits than expected keep what was read, missing ones stay 0.
     */
    static Date parseTime(byte[] data, int offset, int[] pos) {
        int itemIndex, factor, digits = 2;
        int[] vals = new int[7 + 2];
        byte type = data[offset];
        if (type != 0x17 && type != 0x18) {
            throw new CertificateException2(2);
        }

        offset = readTagLength(data, offset, pos);

        // Base Year
        if (type == 0x17) {
            // UTCTime years start from 19 so two digits extend it, for example 99 gives 1999 and
            // 05 gives 1905, which the century check below moves to 2005.
            vals[0] = 19;
            digits = 2;
        } else {
            digits = 4;
        }

        itemIndex = 0;
        factor = 1;

        while (true) {
            byte ch = data[offset];
            if (type == 0x17
                && (itemIndex == 6 || (itemIndex == 5 && (ch < '0' || ch > '9')))) {
                itemIndex = 7;
            }
            if (type == 0x18) {
                if (itemIndex == 6) {
                    // A GeneralizedTime fraction may start with '.' or ','; up to three digits are
                    // read as milliseconds.
                    if (ch == '.' || ch == ',') {
                        digits = 3;
                        offset++;
                    } else {
                        itemIndex++;
                    }
                }
            }
            if (itemIndex == 7) {
                // A '+' offset is subtracted to reach zero offset, for example 12:30+0200 becomes
                // 10:30; '-' is added, and any other character, such as 'Z', ends the parse.
                if (ch == '+') {
                    factor = -1;
                } else if (ch != '-') {
                    break;
                }
                offset++;
            }
            while (true) {
                ch = data[offset];
                if (ch < '0' || ch > '9') {
                    break;
                }
                vals[itemIndex] = vals[itemIndex] * 10 + (ch & 0xf);
                offset++;
                if (--digits <= 0) {
                    break;
                }
            }
            
            // Pads short fractions to milliseconds: ".5" reads 5 with two digits left and becomes
            // 500.
            while (itemIndex == 6 && digits-- > 0) {
                // Scale the fraction to milliseconds
                vals[itemIndex] *= 10;
            }
            vals[itemIndex++] *= factor;
            digits = 2;
            if (itemIndex >= vals.length) {
                break;
            }
        }
        
        // Undo the Y2K damage
        if (type == 0x17 && vals[0] < 1950) {
            vals[0] += 100;
        }

        TimeZone timeZone = TimeZone.getTimeZone(decodeString(""));
        if (timeZone == null) {
            timeZone = new SimpleTimeZone(0, decodeString(""));
        }
        Calendar calendar = new GregorianCalendar(timeZone);
        // Calendar months are zero-based, and the calendar is lenient by default, so hours pushed
        // out of range by the offset roll into the adjacent day.
        calendar.set(vals[0], vals[1] - 1, vals[2], vals[3] + vals[7], vals[4] + vals[8], vals[5]);
        // set with six fields leaves MILLISECOND at its current value, so it must be set
        // separately.
        calendar.set(Calendar.MILLISECOND, vals[6]);
        return calendar.getTime();
    }
    
    /**
     * Writes the date as a DER time element ending just before pos and returns where it starts.
     * Type 0x17 forces UTCTime, type 0 picks UTCTime for years before 2050, and anything else
     * gives GeneralizedTime. For example 2031-03-04 05:06:07 as UTCTime is 12 digits plus 'Z', 13
     * bytes, so it starts at pos - 15 and 'Z' lands at pos - 1.
     */
    static final int encodeTime(Date date, int type, byte[] buffer, int pos) {
        TimeZone timeZone = TimeZone.getTimeZone(decodeString(""));
        if (timeZone == null) {
            timeZone = new SimpleTimeZone(0, decodeString(""));
        }
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTime(date);
        
        int length, offset, start, i, value, adjust;
        int year = calendar.get(Calendar.YEAR);
        if (type != 0x17 && (type != 0 || year >= 2050)) {
            type = 0x18;
            value = year / 100;
            // Starting at -1 makes GeneralizedTime write the century first, then the two-digit
            // year from YEAR mod 100.
            adjust = -1;
            length = 15;
        } else {
            type = 0x17;
            value = year % 100;
            adjust = 0;
            length = 13;
        }
        
        start = pos - (length + 2);
        buffer[start] = (byte) type;
        buffer[start + 1] = (byte) length;
        offset = start;
        i = adjust;
        while (true) {
            offset += 2;
            buffer[offset] = (byte) ((value / 10) + '0');
            buffer[offset + 1] = (byte) ((value % 10) + '0');
            i++;
            if (i == CALENDAR_FIELDS.length) {
                break;
            }
            value = (calendar.get(CALENDAR_FIELDS[i]) + (i == 1 ? 1 : 0)) % 100;
        }
        buffer[offset + 2] = 'Z';
        return start;
    }

    /**
     * Enters the sequence at offset and scans its items for one whose first element hashes to
     * value. On a match, pos[1] gets the first content byte of a following boolean, or 0 without
     * one, and the return is the content start of the next element. Returns 0 when no item
     * matches.
     */
    static int findTaggedValue(byte[] data, int offset, int value, int[] pos) {
        offset = readTagLength(data, offset, pos);
        int limit = pos[0];
        while (offset < limit) {
            int entry = readTagLength(data, offset, pos);
            offset = pos[0];
            if (hashValue(data, entry, pos) == value) {
                if (data[pos[0]] == 1) {
                    pos[1] = data[readTagLength(data, pos[0], pos)];
                } else {
                    pos[1] = 0;
                }
                return readTagLength(data, pos[0], pos);
            }
        }
        return 0;
    }
    
    /**
     * Returns a copy of value with each char XORed against a five-step key chosen by the char's
     * index mod 5; the pending flag only sequences the loop so each index is changed once before
     * the return.
     */
    private static String decodeString(String value) {
        boolean pending = false;
        char[] result = value.toCharArray();
        int index = 0;
        int len = result.length;
        if (len != 1) {
            pending = true;
        }
        while (true) {
            if (pending) {
                if (index >= len) {
                    return new String(result);
                }
                pending = false;
                continue;
            }
            char[] tmp = result;
            int i = index;
            while (true) {
                tmp[i] = (char)(((int)tmp[i]) ^ ((index % 5 == 0) ? 85 : ((index % 5 == 1) ? 60 : ((index % 5 == 2) ? 81 : ((index % 5 == 3) ? 94 : 71)))));
                index++;
                if (len != 0) {
                    pending = true;
                    break;
                }
                tmp = result;
                i = len;
            }
        }    
    }
}

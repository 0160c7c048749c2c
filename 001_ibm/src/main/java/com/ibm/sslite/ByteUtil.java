/*
 * Static byte-order, DER, digest, cipher and public-key primitives whose state lives in arrays the
 * callers own: digest states, RC4 permutations, DES and RC2 schedules and CBC chaining values are
 * updated in place. The static block derives the MD5 sine constants, the DES initial and final
 * permutations and the combined S-box and P tables before any method runs. A digest is fed whole
 * 64-byte blocks with out null and finished by a call with out set. CBC calls resume from the iv
 * the previous call wrote back. Keys travel as BigInteger arrays with the modulus or prime at
 * index 0, and one SecureRandom supplies padding bytes, DSA nonces and key material.
 */
package com.ibm.sslite;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Byte order, DER, digest, cipher and public key primitives. Digest states, cipher keys and
 * chaining values live in arrays held by the callers.
 */
final class ByteUtil {

    /** DigestInfo prefixes: MD5's at 28 (18 bytes; byte 13 set to 2 makes MD2's), SHA-1's at 46 (15 bytes). */
    static final byte[] digestInfoPrefixes = new byte[61];

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BigInteger ONE = BigInteger.ONE;
    private static final Map<Integer, BigInteger[]> DH_GROUPS = new HashMap<>();

    private static final int[] MD5_T = new int[64];
    /**
     * These are four left-rotation amounts per MD5 round. compress picks row i >> 4 and column i &
     * 3, so step 17 uses index 5.
     */
    private static final int[] MD5_R = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    /**
     * MD2's 256-entry substitution, used both for the checksum and for the 48-byte compression.
     */
    private static final int[] MD2_S = {
        41, 46, 67, 201, 162, 216, 124, 1, 61, 54, 84, 161, 236, 240, 6, 19,
        98, 167, 5, 243, 192, 199, 115, 140, 152, 147, 43, 217, 188, 76, 130, 202,
        30, 155, 87, 60, 253, 212, 224, 22, 103, 66, 111, 24, 138, 23, 229, 18,
        190, 78, 196, 214, 218, 158, 222, 73, 160, 251, 245, 142, 187, 47, 238, 122,
        169, 104, 121, 145, 21, 178, 7, 63, 148, 194, 16, 137, 11, 34, 95, 33,
        128, 127, 93, 154, 90, 144, 50, 39, 53, 62, 204, 231, 191, 247, 151, 3,
        255, 25, 48, 179, 72, 165, 181, 209, 215, 94, 146, 42, 172, 86, 170, 198,
        79, 184, 56, 210, 150, 164, 125, 182, 118, 252, 107, 226, 156, 116, 4, 241,
        69, 157, 112, 89, 100, 113, 135, 32, 134, 91, 207, 101, 230, 45, 168, 2,
        27, 96, 37, 173, 174, 176, 185, 246, 28, 70, 97, 105, 52, 64, 126, 15,
        85, 71, 163, 35, 221, 81, 175, 58, 195, 92, 249, 206, 186, 197, 234, 38,
        44, 83, 13, 110, 133, 40, 132, 9, 211, 223, 205, 244, 65, 129, 77, 82,
        106, 220, 55, 200, 108, 193, 171, 250, 36, 225, 123, 8, 12, 189, 177, 74,
        120, 136, 149, 139, 227, 99, 232, 109, 233, 203, 213, 254, 59, 0, 29, 57,
        242, 239, 183, 14, 102, 88, 208, 228, 166, 119, 114, 248, 235, 117, 75, 10,
        49, 68, 80, 180, 143, 237, 31, 26, 219, 153, 141, 51, 159, 17, 131, 20};

    /**
     * RC2's 256-entry substitution, read only while expanding the key in rc2KeySchedule.
     */
    private static final int[] RC2_PI = {
        0xd9, 0x78, 0xf9, 0xc4, 0x19, 0xdd, 0xb5, 0xed, 0x28, 0xe9, 0xfd, 0x79, 0x4a, 0xa0, 0xd8, 0x9d,
        0xc6, 0x7e, 0x37, 0x83, 0x2b, 0x76, 0x53, 0x8e, 0x62, 0x4c, 0x64, 0x88, 0x44, 0x8b, 0xfb, 0xa2,
        0x17, 0x9a, 0x59, 0xf5, 0x87, 0xb3, 0x4f, 0x13, 0x61, 0x45, 0x6d, 0x8d, 0x09, 0x81, 0x7d, 0x32,
        0xbd, 0x8f, 0x40, 0xeb, 0x86, 0xb7, 0x7b, 0x0b, 0xf0, 0x95, 0x21, 0x22, 0x5c, 0x6b, 0x4e, 0x82,
        0x54, 0xd6, 0x65, 0x93, 0xce, 0x60, 0xb2, 0x1c, 0x73, 0x56, 0xc0, 0x14, 0xa7, 0x8c, 0xf1, 0xdc,
        0x12, 0x75, 0xca, 0x1f, 0x3b, 0xbe, 0xe4, 0xd1, 0x42, 0x3d, 0xd4, 0x30, 0xa3, 0x3c, 0xb6, 0x26,
        0x6f, 0xbf, 0x0e, 0xda, 0x46, 0x69, 0x07, 0x57, 0x27, 0xf2, 0x1d, 0x9b, 0xbc, 0x94, 0x43, 0x03,
        0xf8, 0x11, 0xc7, 0xf6, 0x90, 0xef, 0x3e, 0xe7, 0x06, 0xc3, 0xd5, 0x2f, 0xc8, 0x66, 0x1e, 0xd7,
        0x08, 0xe8, 0xea, 0xde, 0x80, 0x52, 0xee, 0xf7, 0x84, 0xaa, 0x72, 0xac, 0x35, 0x4d, 0x6a, 0x2a,
        0x96, 0x1a, 0xd2, 0x71, 0x5a, 0x15, 0x49, 0x74, 0x4b, 0x9f, 0xd0, 0x5e, 0x04, 0x18, 0xa4, 0xec,
        0xc2, 0xe0, 0x41, 0x6e, 0x0f, 0x51, 0xcb, 0xcc, 0x24, 0x91, 0xaf, 0x50, 0xa1, 0xf4, 0x70, 0x39,
        0x99, 0x7c, 0x3a, 0x85, 0x23, 0xb8, 0xb4, 0x7a, 0xfc, 0x02, 0x36, 0x5b, 0x25, 0x55, 0x97, 0x31,
        0x2d, 0x5d, 0xfa, 0x98, 0xe3, 0x8a, 0x92, 0xae, 0x05, 0xdf, 0x29, 0x10, 0x67, 0x6c, 0xba, 0xc9,
        0xd3, 0x00, 0xe6, 0xcf, 0xe1, 0x9e, 0xa8, 0x2c, 0x63, 0x16, 0x01, 0x3f, 0x58, 0xe2, 0x89, 0xa9,
        0x0d, 0x38, 0x34, 0x1b, 0xab, 0x33, 0xff, 0xb0, 0xbb, 0x48, 0x0c, 0x5f, 0xb9, 0xb1, 0xcd, 0x2e,
        0xc5, 0xf3, 0xdb, 0x47, 0xe5, 0xa5, 0x9c, 0x77, 0x0a, 0xa6, 0x20, 0x68, 0xfe, 0x7f, 0xc1, 0xad};

    /**
     * Left rotations of the RC2 mixing step for words 0 to 3; decryption rotates right by the same
     * amounts.
     */
    private static final int[] RC2_ROTATE = {1, 2, 3, 5};

    // DES tables of FIPS 46-3, bit numbers counted from 1 at the most significant bit
    private static final byte[] DES_IP = new byte[64];
    /**
     * The inverse of DES_IP, filled in the static block from DES_IP itself.
     */
    private static final byte[] DES_FP = new byte[64];
    private static final byte[] DES_PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2, 59, 51, 43, 35, 27,
        19, 11, 3, 60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4};
    private static final byte[] DES_PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32};
    private static final byte[] DES_P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25};
    private static final byte[] DES_SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
    /**
     * Each box holds 64 entries as four rows of sixteen columns.
     */
    private static final byte[][] DES_S = {
        {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7, 0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
            4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0, 15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
        {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10, 3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
            0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15, 13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
        {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8, 13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
            13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7, 1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
        {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15, 13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
            10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4, 3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
        {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9, 14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
            4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14, 11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
        {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11, 10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
            9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6, 4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
        {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1, 13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
            1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2, 6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
        {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7, 1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
            7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8, 2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}};
    // S-box outputs put through P, indexed by the six input bits
    private static final int[][] DES_SP = new int[8][64];

    static {
        byte[] prefixes = {
            0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d,
            0x02, 0x05, 0x05, 0x00, 0x04, 0x10,
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
        System.arraycopy(prefixes, 0, digestInfoPrefixes, 28, prefixes.length);
        for (int i = 0; i < 64; i++) {
            // The value is the integer part of |sin(i + 1)| times 2^32. The cast through long
            // keeps all 32 bits, so values above 2^31 read as negative ints, which the wrapping
            // additions in compress handle the same way.
            MD5_T[i] = (int) (long) (Math.abs(StrictMath.sin(i + 1)) * 4294967296.0);
            int row = i >> 3;
            // Rows 0 to 3 start at 58, 60, 62 and 64, rows 4 to 7 at 57, 59, 61 and 63, and each
            // step along a row subtracts 8. So i = 0 gives 58, i = 1 gives 50 and i = 32 gives 57.
            DES_IP[i] = (byte) ((row < 4 ? 58 + 2 * row : 49 + 2 * row) - 8 * (i & 7));
            // Output bit IP[i] of the initial permutation maps back to bit i + 1, which makes FP
            // undo IP.
            DES_FP[DES_IP[i] - 1] = (byte) (i + 1);
        }
        for (int box = 0; box < 8; box++) {
            for (int v = 0; v < 64; v++) {
                // The table is laid out row by row, so the outer bits 5 and 0 pick the row and
                // bits 4 to 1 the column. For v = 33 (100001) the index is 32 + 16 + 0 = 48, which
                // is row 3, column 0.
                int s = DES_S[box][v & 0x20 | (v & 1) << 4 | v >> 1 & 15];
                // Each box's four bits go to their nibble of the 32-bit f output (box 0 shifted
                // 28, box 7 shifted 0) before P. desBlock can then OR the eight entries instead of
                // permuting each round.
                DES_SP[box][v] = (int) permute((long) s << 28 - 4 * box, 32, DES_P);
            }
        }
    }

    private ByteUtil() {
    }

    /**
     * An unsigned big-endian value from 0 to 65535.
     */
    static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    static void writeShort(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    /** Reads n bytes big-endian. */
    static int readNumber(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            // With n above 4, the earlier bytes shift out and only the last four count.
            v = v << 8 | b[off + i] & 0xff;
        }
        return v;
    }

    /** Writes the low n bytes of v big-endian. */
    static void writeNumber(int v, byte[] b, int off, int n) {
        // Bytes are written from the last one backwards. Only the low n bytes of v appear, so
        // writeNumber(0x1234, b, 0, 1) stores 0x34.
        for (int i = off + n - 1; i >= off; i--, v >>>= 8) {
            b[i] = (byte) v;
        }
    }

    static void putInt(int v, byte[] b, int off) {
        writeNumber(v, b, off, 4);
    }

    static boolean regionEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        for (int i = 0; i < len; i++) {
            if (a[aOff + i] != b[bOff + i]) {
                return false;
            }
        }
        return true;
    }

    static void fillRandom(byte[] b, int off, int len) {
        byte[] random = new byte[len];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, b, off, len);
    }

    // Digests. An MD5 state is 4 words, the byte count and 16 work words (int[21]); a SHA-1
    // state 5 words, the byte count and 80 work words (int[86]).

    static int[] md5Init(int[] state) {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0;
        return state;
    }

    static int[] sha1Init(int[] state) {
        // sha1Init reuses MD5's first four words, so only the fifth word and the byte count at
        // index 5 differ.
        md5Init(state);
        state[4] = 0xc3d2e1f0;
        state[5] = 0;
        return state;
    }

    /**
     * With out null, adds the whole 64-byte blocks of the data to the state; otherwise writes
     * the MD5 digest of the state and the data to out and leaves the state as it was.
     */
    static void md5(int[] state, byte[] in, int off, int len, byte[] out, int outOff) {
        hash(false, state, in, off, len, out, outOff);
    }

    /** As md5, for SHA-1. */
    static void sha1(int[] state, byte[] in, int off, int len, byte[] out, int outOff) {
        hash(true, state, in, off, len, out, outOff);
    }

    /** MD5 digest of the data (on a fresh state when state is null) to out. */
    static void md5Digest(int[] state, byte[] in, int off, int len, byte[] out, int outOff) {
        md5(state != null ? state : md5Init(new int[21]), in, off, len, out, outOff);
    }

    /** SHA-1 digest of the data (on a fresh state when state is null) to out. */
    static void sha1Digest(int[] state, byte[] in, int off, int len, byte[] out, int outOff) {
        sha1(state != null ? state : sha1Init(new int[86]), in, off, len, out, outOff);
    }

    /** MD2 digest (RFC 1319) of the data to out; MD2 keeps no caller state, callers pass null. */
    static void md2Digest(int[] state, byte[] in, int off, int len, byte[] out, int outOff) {
        // Padding always adds 1 to 16 bytes, each equal to the count added. len 20 pads to 32 with
        // twelve bytes of 12, and len 16 pads to 32 with sixteen bytes of 16.
        int padded = len + 16 - (len & 15);
        byte[] m = new byte[padded + 16];
        System.arraycopy(in, off, m, 0, len);
        Arrays.fill(m, len, padded, (byte) (padded - len));
        int l = 0;
        for (int i = 0; i < padded; i += 16) {
            for (int j = 0; j < 16; j++) {
                // The checksum is built in the 16 bytes after the padding, which start at zero.
                // Each checksum byte feeds the next step through l. The & 0xff makes the sign of
                // byte values irrelevant to the table index.
                l = m[padded + j] ^= MD2_S[(m[i + j] ^ l) & 0xff];
            }
        }
        int[] x = new int[48];
        // This pass runs over the padded data and the checksum block, so the checksum is
        // compressed like a last message block.
        for (int i = 0; i < m.length; i += 16) {
            for (int j = 0; j < 16; j++) {
                // The 48-entry state is the previous 16 digest bytes, the block, and their XOR.
                x[32 + j] = (x[16 + j] = m[i + j] & 0xff) ^ x[j];
            }
            int t = 0;
            for (int round = 0; round < 18; round++) {
                for (int k = 0; k < 48; k++) {
                    // Each round runs t through all 48 entries, and between rounds t advances by
                    // the round number modulo 256. After the last block, x[0..15] is the digest.
                    t = x[k] ^= MD2_S[t];
                }
                t = t + round & 0xff;
            }
        }
        for (int j = 0; j < 16; j++) {
            out[outOff + j] = (byte) x[j];
        }
    }

    private static void hash(boolean sha, int[] state, byte[] in, int off, int len, byte[] out, int outOff) {
        int words = sha ? 5 : 4;
        // Finishing works on a copy, so a caller's running state can be finished more than once or
        // extended further.
        int[] h = out == null ? state : state.clone();
        // Only whole blocks are consumed; a partial tail is not kept, so a caller continuing later
        // must pass it again.
        int end = off + (len & ~63);
        for (; off < end; off += 64) {
            compress(sha, h, in, off);
        }
        // The count is in bytes of whole blocks and wraps at 2^32; it is read back as unsigned
        // when finishing.
        h[words] += len & ~63;
        if (out == null) {
            return;
        }
        int tail = len & 63;
        // The 0x80 byte and the 8-byte length need 9 bytes after the tail. A 55-byte tail fits one
        // block (55 + 9 = 64), while a 56-byte tail needs two.
        byte[] last = new byte[tail < 56 ? 64 : 128];
        System.arraycopy(in, off, last, 0, tail);
        last[tail] = (byte) 0x80;
        long bits = ((h[words] & 0xffffffffL) + tail) << 3;
        for (int i = 0; i < 8; i++) {
            // SHA-1 stores the bit length big-endian in the last 8 bytes, and MD5 stores it
            // little-endian.
            last[sha ? last.length - 1 - i : last.length - 8 + i] = (byte) (bits >>> 8 * i);
        }
        for (int i = 0; i < last.length; i += 64) {
            compress(sha, h, last, i);
        }
        for (int i = 0; i < words; i++) {
            // MD5 words are output little-endian, so each word is byte-reversed before the
            // big-endian putInt.
            putInt(sha ? h[i] : Integer.reverseBytes(h[i]), out, outOff + 4 * i);
        }
    }

    private static void compress(boolean sha, int[] h, byte[] b, int off) {
        if (!sha) {
            for (int i = 0; i < 16; i++) {
                // MD5 reads its sixteen message words little-endian.
                h[5 + i] = Integer.reverseBytes(readNumber(b, off + 4 * i, 4));
            }
            // a, x, y and z stand for MD5's A, B, C and D. Each step shifts them one place (A
            // takes old D, D takes C, C takes B) and computes a new B.
            int a = h[0], x = h[1], y = h[2], z = h[3];
            for (int i = 0; i < 64; i++) {
                int f, g;
                switch (i >> 4) {
                case 0:
                    f = x & y | ~x & z;
                    g = i;
                    break;
                case 1:
                    f = z & x | ~z & y;
                    g = 5 * i + 1 & 15;
                    break;
                case 2:
                    f = x ^ y ^ z;
                    g = 3 * i + 5 & 15;
                    break;
                default:
                    f = y ^ (x | ~z);
                    g = 7 * i & 15;
                }
                int t = z;
                z = y;
                y = x;
                x += Integer.rotateLeft(a + f + MD5_T[i] + h[5 + g], MD5_R[(i >> 4) << 2 | i & 3]);
                a = t;
            }
            h[0] += a;
            h[1] += x;
            h[2] += y;
            h[3] += z;
            return;
        }
        for (int i = 0; i < 80; i++) {
            // h[6 + i] holds W[i], so h[3 + i], h[i - 2], h[i - 8] and h[i - 10] are W[i-3],
            // W[i-8], W[i-14] and W[i-16].
            h[6 + i] = i < 16 ? readNumber(b, off + 4 * i, 4)
                : Integer.rotateLeft(h[3 + i] ^ h[i - 2] ^ h[i - 8] ^ h[i - 10], 1);
        }
        int a = h[0], x = h[1], y = h[2], z = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            // f already includes the round constant, so the sum below adds it only once.
            int f = i < 20 ? (x & y | ~x & z) + 0x5a827999
                : i < 40 ? (x ^ y ^ z) + 0x6ed9eba1
                : i < 60 ? (x & y | x & z | y & z) + 0x8f1bbcdc
                : (x ^ y ^ z) + 0xca62c1d6;
            int t = Integer.rotateLeft(a, 5) + f + e + h[6 + i];
            e = z;
            z = y;
            y = Integer.rotateLeft(x, 30);
            x = a;
            a = t;
        }
        h[0] += a;
        h[1] += x;
        h[2] += y;
        h[3] += z;
        h[4] += e;
    }

    // Ciphers

    /** RC4 state: the 256-byte permutation followed by the indices i and j. */
    static byte[] rc4Key(byte[] key, int off, int len) {
        // Index 256 holds i and index 257 holds j, both starting at 0.
        byte[] s = new byte[258];
        for (int i = 0; i < 256; i++) {
            s[i] = (byte) i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            byte t = s[i];
            // Both t and the key byte are signed, but their sum taken modulo 256 is unchanged.
            j = j + t + key[off + i % len] & 0xff;
            s[i] = s[j];
            s[j] = t;
        }
        return s;
    }

    static void rc4(byte[] state, byte[] in, int off, int len, byte[] out, int outOff) {
        // i and j resume from the state, so a stream can be processed across many calls.
        int i = state[256] & 0xff, j = state[257] & 0xff;
        for (int k = 0; k < len; k++) {
            i = i + 1 & 0xff;
            byte t = state[i];
            j = j + t & 0xff;
            state[i] = state[j];
            state[j] = t;
            out[outOff + k] = (byte) (in[off + k] ^ state[state[i] + t & 0xff]);
        }
        state[256] = (byte) i;
        state[257] = (byte) j;
    }

    /** DES subkeys for an 8-byte key, or the three stages of EDE triple DES for a 24-byte key. */
    static int[] desKeySchedule(boolean encrypt, byte[] key, int off, int len) {
        // Any key shorter than 24 bytes is treated as single DES, using only its first 8 bytes.
        if (len < 24) {
            return desKeys(encrypt, key, off);
        }
        int[] schedule = new int[96];
        for (int stage = 0; stage < 3; stage++) {
            // The expression reads as encrypt ^ (stage == 1), so the middle stage runs the
            // opposite direction. For encryption, the stages are key 1 encrypting, key 2
            // decrypting and key 3 encrypting. For decryption, the key order reverses: key 3
            // decrypting, key 2 encrypting and key 1 decrypting.
            System.arraycopy(desKeys(encrypt ^ stage == 1, key, off + 8 * (encrypt ? stage : 2 - stage)), 0,
                schedule, 32 * stage, 32);
        }
        return schedule;
    }

    /** CBC over whole 8-byte blocks; iv carries the chaining value from call to call. */
    static void desCbc(boolean encrypt, int[] schedule, byte[] iv, byte[] in, int off, int len,
        byte[] out, int outOff) {
        cbc(false, encrypt, schedule, iv, in, off, len, out, outOff);
    }

    /** RC2 (RFC 2268) expanded key; it serves both directions. */
    static int[] rc2KeySchedule(boolean encrypt, byte[] key, int off, int len, int effectiveBits) {
        int[] l = new int[128];
        for (int i = 0; i < len; i++) {
            l[i] = key[off + i] & 0xff;
        }
        for (int i = len; i < 128; i++) {
            // Key bytes are extended to 128 with L[i] = PI[(L[i-1] + L[i-len]) mod 256].
            l[i] = RC2_PI[l[i - 1] + l[i - len] & 0xff];
        }
        int t8 = (effectiveBits + 7) / 8;
        // The & applies after the shift, masking to the low (effectiveBits mod 8) bits, or all 8
        // when that is 0. effectiveBits 40 gives t8 = 5 and mask 0xff, and 63 gives t8 = 8 and
        // mask 0x7f.
        l[128 - t8] = RC2_PI[l[128 - t8] & 0xff >> 8 * t8 - effectiveBits];
        for (int i = 127 - t8; i >= 0; i--) {
            l[i] = RC2_PI[l[i + 1] ^ l[i + t8]];
        }
        int[] k = new int[64];
        for (int i = 0; i < 64; i++) {
            // Subkey words are little-endian byte pairs.
            k[i] = l[2 * i] | l[2 * i + 1] << 8;
        }
        return k;
    }

    /** As desCbc, for RC2. */
    static void rc2Cbc(boolean encrypt, int[] schedule, byte[] iv, byte[] in, int off, int len,
        byte[] out, int outOff) {
        cbc(true, encrypt, schedule, iv, in, off, len, out, outOff);
    }

    private static void cbc(boolean rc2, boolean encrypt, int[] schedule, byte[] iv, byte[] in, int off,
        int len, byte[] out, int outOff) {
        long chain = readLong(iv, 0);
        for (int i = 0; i < len; i += 8) {
            long block = readLong(in, off + i);
            // Encryption XORs the chaining value in before the cipher, and decryption XORs it into
            // the cipher's output.
            long result = encrypt ? cipher(rc2, encrypt, schedule, block ^ chain)
                : cipher(rc2, encrypt, schedule, block) ^ chain;
            // Both directions chain on the ciphertext block. Since the input block is read before
            // its result is written, in and out may share a region at the same offset.
            chain = encrypt ? result : block;
            writeLong(result, out, outOff + i);
        }
        // The last ciphertext block goes back into iv, so the next call continues the chain.
        writeLong(chain, iv, 0);
    }

    private static long cipher(boolean rc2, boolean encrypt, int[] schedule, long block) {
        if (!rc2) {
            // The loop makes one DES pass per 32 subkey words: one for single DES, three for the
            // 96-word triple schedule.
            for (int k = 0; k < schedule.length; k += 32) {
                block = desBlock(schedule, k, block);
            }
            return block;
        }
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            int w = (int) (block >>> 48 - 16 * i);
            // The block's bytes are read as four little-endian 16-bit words, so bytes 01 02 give
            // r[0] = 0x0201.
            r[i] = w >>> 8 & 0xff | (w & 0xff) << 8;
        }
        if (encrypt) {
            for (int j = 0; j < 64; j += 4) {
                // A mashing round runs before mixing rounds 6 and 12 (j = 20 and j = 44), that is,
                // after 5 and after 11 mixing rounds.
                for (int i = 0; (j == 20 || j == 44) && i < 4; i++) {
                    r[i] = r[i] + schedule[r[i + 3 & 3] & 63] & 0xffff;
                }
                for (int i = 0; i < 4; i++) {
                    // Index (i + 3) & 3 is word i-1, (i + 2) & 3 is i-2 and (i + 1) & 3 is i-3,
                    // all modulo 4.
                    int x = r[i] + schedule[j + i] + (r[i + 3 & 3] & r[i + 2 & 3]) + (~r[i + 3 & 3] & r[i + 1 & 3]) & 0xffff;
                    r[i] = (x << RC2_ROTATE[i] | x >>> 16 - RC2_ROTATE[i]) & 0xffff;
                }
            }
        } else {
            // Decryption runs the rounds backwards, from word 3 to word 0. Each step rotates right
            // and then subtracts. The matching mash is undone right after rounds 12 and 6.
            for (int j = 60; j >= 0; j -= 4) {
                for (int i = 3; i >= 0; i--) {
                    int x = (r[i] >>> RC2_ROTATE[i] | r[i] << 16 - RC2_ROTATE[i]) & 0xffff;
                    r[i] = x - schedule[j + i] - (r[i + 3 & 3] & r[i + 2 & 3]) - (~r[i + 3 & 3] & r[i + 1 & 3]) & 0xffff;
                }
                for (int i = 3; (j == 20 || j == 44) && i >= 0; i--) {
                    r[i] = r[i] - schedule[r[i + 3 & 3] & 63] & 0xffff;
                }
            }
        }
        block = 0;
        for (int i = 0; i < 4; i++) {
            // Words go back out little-endian, the reverse of the read above.
            block = block << 16 | (r[i] & 0xff) << 8 | r[i] >>> 8;
        }
        return block;
    }

    // 16 rounds of two words each: the six-bit subkey groups 1, 3, 5, 7 and 2, 4, 6, 8
    private static int[] desKeys(boolean encrypt, byte[] key, int off) {
        int[] schedule = new int[32];
        // PC1 drops the eight parity bits, leaving 56 bits split into 28-bit halves c and d.
        long cd = permute(readLong(key, off), 64, DES_PC1);
        int c = (int) (cd >>> 28), d = (int) cd & 0xfffffff;
        for (int round = 0; round < 16; round++) {
            int shift = DES_SHIFTS[round];
            c = (c << shift | c >>> 28 - shift) & 0xfffffff;
            d = (d << shift | d >>> 28 - shift) & 0xfffffff;
            long subkey = permute((long) c << 28 | d, 56, DES_PC2);
            // Decryption stores the subkeys in reverse order, so desBlock always walks forward.
            int slot = 2 * (encrypt ? round : 15 - round);
            for (int i = 0; i < 8; i += 2) {
                // Groups 1, 3, 5 and 7 of the 48-bit subkey land in the first word at shifts 26,
                // 18, 10 and 2, and groups 2, 4, 6 and 8 in the second. These are the positions
                // desBlock reads for S-boxes 0, 2, 4, 6 and 1, 3, 5, 7.
                schedule[slot] |= (int) (subkey >>> 42 - 6 * i & 63) << 26 - 4 * i;
                schedule[slot + 1] |= (int) (subkey >>> 36 - 6 * i & 63) << 26 - 4 * i;
            }
        }
        return schedule;
    }

    private static long desBlock(int[] schedule, int k, long block) {
        block = permute(block, 64, DES_IP);
        int l = (int) (block >>> 32), r = (int) block;
        for (int end = k + 32; k < end; k += 2) {
            // Rotating R right by 1 puts the expansion's six-bit groups 1, 3, 5 and 7 at shifts
            // 26, 18, 10 and 2. Rotating left by 3 does the same for groups 2, 4, 6 and 8. For
            // example, group 3 is R bits 8 to 13, which the right rotation moves to bit positions
            // 9 to 14 from the top, the window at shift 18.
            int even = Integer.rotateRight(r, 1) ^ schedule[k], odd = Integer.rotateLeft(r, 3) ^ schedule[k + 1];
            int f = DES_SP[0][even >>> 26] | DES_SP[2][even >>> 18 & 63] | DES_SP[4][even >>> 10 & 63]
                | DES_SP[6][even >>> 2 & 63] | DES_SP[1][odd >>> 26] | DES_SP[3][odd >>> 18 & 63]
                | DES_SP[5][odd >>> 10 & 63] | DES_SP[7][odd >>> 2 & 63];
            int t = l ^ f;
            l = r;
            r = t;
        }
        // The halves are swapped back after the sixteenth round before the final permutation.
        return permute((long) r << 32 | l & 0xffffffffL, 64, DES_FP);
    }

    private static long permute(long in, int width, byte[] table) {
        long out = 0;
        for (byte bit : table) {
            // Table entries count bits from 1 at the top of a width-bit input. The output has one
            // bit per entry, most significant first.
            out = out << 1 | in >>> width - bit & 1;
        }
        return out;
    }

    private static long readLong(byte[] b, int off) {
        return (long) readNumber(b, off, 4) << 32 | readNumber(b, off + 4, 4) & 0xffffffffL;
    }

    private static void writeLong(long v, byte[] b, int off) {
        putInt((int) (v >>> 32), b, off);
        putInt((int) v, b, off + 4);
    }

    // Public key operations

    /**
     * PKCS#1 v1.5 with block type 1 or 2 and values[1] as the exponent: pad and apply, or apply
     * and strip the padding (null when the block is not well formed).
     */
    static byte[] rsaTransform(boolean pad, int blockType, BigInteger[] values, byte[] data, int off, int len) {
        BigInteger n = values[0];
        int k = (n.bitLength() + 7) / 8;
        if (pad) {
            // The 11 bytes are the leading 00, the type byte, the separator and at least 8 padding
            // bytes, so a 128-byte modulus takes at most 117 data bytes.
            if (len > k - 11) {
                throw new IllegalArgumentException();
            }
            byte[] block = new byte[k];
            block[1] = (byte) blockType;
            // Padding fills indices 2 to k-len-2, leaving index k-len-1 as the zero separator. For
            // k = 128 and len 36, that is 89 padding bytes, a zero at 91 and data from 92. Type 2
            // bytes are drawn again until nonzero.
            for (int i = 2; i < k - len - 1; i++) {
                do {
                    block[i] = blockType == 1 ? (byte) 0xff : (byte) RANDOM.nextInt(256);
                } while (block[i] == 0);
            }
            System.arraycopy(data, off, block, k - len, len);
            return toBytes(new BigInteger(1, block).modPow(values[1], n), k);
        }
        BigInteger c = new BigInteger(1, data, off, len);
        // An input not below n is refused before modPow.
        if (c.compareTo(n) >= 0) {
            return null;
        }
        byte[] block = toBytes(c.modPow(values[1], n), k);
        int i = 2;
        // For type 2 the scan stops at the first zero. For type 1 it stops at the first byte that
        // is not 0xff, which must then be the zero separator.
        while (i < k && block[i] != 0 && (blockType != 1 || block[i] == (byte) 0xff)) {
            i++;
        }
        // i below 10 means fewer than 8 padding bytes, and i == k means no separator was found.
        // Exactly 8 padding bytes give i = 10 and are accepted.
        if (block[0] != 0 || block[1] != blockType || i < 10 || i == k || block[i] != 0) {
            return null;
        }
        return Arrays.copyOfRange(block, i + 1, k);
    }

    /** ANSI X9.31 block for a SHA-1 digest: 6B BB .. BB BA digest 33 CC (6A digest 33 CC when tight). */
    static byte[] padToBlock(byte[] data, int off, int len, int bits) {
        // For a 1024-bit modulus, k = 128 and fill = 106: 6B, 104 bytes of BB, BA, the digest at
        // 106 to 125, then 33 CC.
        int k = (bits + 7) / 8, fill = k - len - 2;
        if (len != 20 || fill < 1) {
            return null;
        }
        byte[] block = new byte[k];
        Arrays.fill(block, 0, fill, (byte) 0xbb);
        block[fill - 1] = (byte) 0xba;
        // With fill 1 the BA written at index 0 is replaced, giving the short form.
        block[0] = (byte) (fill == 1 ? 0x6a : 0x6b);
        System.arraycopy(data, off, block, fill, len);
        block[k - 2] = 0x33;
        block[k - 1] = (byte) 0xcc;
        return block;
    }

    /** X9.31 signature of a SHA-1 digest: the smaller of s and n - s. */
    static byte[] x931Sign(BigInteger[] values, byte[] data, int off, int len) {
        BigInteger n = values[0];
        byte[] block = padToBlock(data, off, len, n.bitLength());
        if (block == null) {
            return null;
        }
        BigInteger s = new BigInteger(1, block).modPow(values[1], n);
        return toBytes(s.min(n.subtract(s)), block.length);
    }

    static boolean x931Verify(BigInteger[] values, byte[] data, int off, int len, byte[] sig,
        int sigOff, int sigLen) {
        BigInteger n = values[0];
        byte[] block = padToBlock(data, off, len, n.bitLength());
        BigInteger s = new BigInteger(1, sig, sigOff, sigLen);
        // s is refused when above n/2, since the signer's min keeps it there.
        if (block == null || s.compareTo(n.shiftRight(1)) > 0) {
            return false;
        }
        BigInteger m = s.modPow(values[1], n);
        // The block ends in 0xCC, so its low nibble is 12. If the signer sent n - s, an odd
        // exponent turns m into n - m. m is flipped back when its nibble differs.
        if ((m.intValue() & 15) != 12) {
            m = n.subtract(m);
        }
        return m.equals(new BigInteger(1, block));
    }

    /**
     * DSA over values p, q, g and x (signing) or y (verifying) at index 3. Modes: 0 sign to
     * r||s, 1 verify r||s, 2 sign to DER, 3 verify DER. A good verify returns sig, a bad one null.
     */
    static byte[] dsaTransform(int mode, BigInteger[] values, byte[] data, int off, int len, byte[] sig,
        int sigOff, int sigLen) {
        BigInteger p = values[0], q = values[1], g = values[2];
        int qBits = q.bitLength(), qLen = (qBits + 7) / 8, used = Math.min(len, qLen);
        // z takes the leftmost qBits bits of the hash. A 20-byte SHA-1 hash with a 160-bit q uses
        // all 20 bytes unshifted, while with a 159-bit q it is shifted right 1.
        BigInteger z = new BigInteger(1, data, off, used).shiftRight(Math.max(0, 8 * used - qBits));
        BigInteger r, s;
        if ((mode & 1) == 0) {
            do {
                BigInteger k;
                // k is uniform in [1, q-1], using draws of qBits random bits with 0 and values of
                // at least q rejected.
                do {
                    k = new BigInteger(qBits, RANDOM);
                } while (k.signum() == 0 || k.compareTo(q) >= 0);
                r = g.modPow(k, p).mod(q);
                s = k.modInverse(q).multiply(z.add(values[3].multiply(r))).mod(q);
            } while (r.signum() == 0 || s.signum() == 0);
            if (mode == 2) {
                return encodeIntegers(new BigInteger[] {r, s});
            }
            // r and s are each padded to qLen bytes so the verifier can split the signature at
            // qLen.
            byte[] out = new byte[2 * qLen];
            System.arraycopy(toBytes(r, qLen), 0, out, 0, qLen);
            System.arraycopy(toBytes(s, qLen), 0, out, qLen, qLen);
            return out;
        }
        if (mode == 1) {
            if (sigLen != 2 * qLen) {
                return null;
            }
            r = new BigInteger(1, sig, sigOff, qLen);
            s = new BigInteger(1, sig, sigOff + qLen, qLen);
        } else {
            try {
                int[] pos = new int[1];
                BigInteger[] rs = parseIntegers(sig, sigOff, pos);
                // Exactly two INTEGERs must fill the signature with nothing after. parseIntegers
                // has already refused zero and negative values.
                if (rs.length != 2 || pos[0] != sigOff + sigLen) {
                    return null;
                }
                r = rs[0];
                s = rs[1];
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0) {
            return null;
        }
        BigInteger w = s.modInverse(q);
        // v = (g^(z*w) * y^(r*w) mod p) mod q, with w the inverse of s modulo q.
        BigInteger v = g.modPow(z.multiply(w).mod(q), p).multiply(values[3].modPow(r.multiply(w).mod(q), p))
            .mod(p).mod(q);
        return v.equals(r) ? sig : null;
    }

    /** A new RSA key {n, d, e} with an n of size bytes and e = 65537; both flags ask for nothing more. */
    static BigInteger[] generateRsaParams(int size, boolean a, boolean b) {
        BigInteger e = BigInteger.valueOf(65537);
        int bits = 8 * size;
        while (true) {
            // p gets half the bits and q the rest. Their product can be one bit short, so size 128
            // (1024 bits) loops until n has exactly 1024 bits.
            BigInteger p = BigInteger.probablePrime(bits / 2, RANDOM);
            BigInteger q = BigInteger.probablePrime(bits - bits / 2, RANDOM);
            BigInteger n = p.multiply(q);
            BigInteger phi = p.subtract(ONE).multiply(q.subtract(ONE));
            if (n.bitLength() == bits && !p.equals(q) && phi.gcd(e).equals(ONE)) {
                // d is at index 1, so passing this array to rsaTransform or x931Sign applies the
                // private exponent.
                return new BigInteger[] {n, e.modInverse(phi), e};
            }
        }
    }

    /**
     * A Diffie-Hellman key {p, g, Y, x} in the given group, or with p and g null in the JDK's
     * group of size bytes (fetched once and kept). The flag asks for nothing more.
     */
    static BigInteger[] generateDhParams(BigInteger p, BigInteger g, int size, boolean flag) {
        if (p == null) {
            BigInteger[] group = dhGroup(size);
            p = group[0];
            g = group[1];
        }
        BigInteger x;
        do {
            // x has fewer bits than p, so it is below p; 0 and 1 are drawn again.
            x = new BigInteger(p.bitLength() - 1, RANDOM);
        } while (x.compareTo(ONE) <= 0);
        return new BigInteger[] {p, g, g.modPow(x, p), x};
    }

    private static synchronized BigInteger[] dhGroup(int size) {
        BigInteger[] group = DH_GROUPS.get(size);
        if (group == null) {
            try {
                // The first request for a size runs a full JDK key-pair generation only to read
                // its group. Later requests reuse it. A checked failure becomes
                // IllegalStateException.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
                generator.initialize(8 * size, RANDOM);
                DHParameterSpec spec = ((DHPublicKey) generator.generateKeyPair().getPublic()).getParams();
                DH_GROUPS.put(size, group = new BigInteger[] {spec.getP(), spec.getG()});
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return group;
    }

    /** The shared secret of {p, g, Y, x} and the peer's Y: as long as p when fixed, else without leading zeros. */
    static byte[] dhAgree(BigInteger[] values, BigInteger peerY, boolean fixed) {
        BigInteger z = peerY.modPow(values[3], values[0]);
        // A 1024-bit p and a 1016-bit z give 128 bytes when fixed and 127 otherwise.
        return toBytes(z, ((fixed ? values[0] : z).bitLength() + 7) / 8);
    }

    private static byte[] toBytes(BigInteger v, int len) {
        // toByteArray can carry a leading sign byte or be too short. The low len bytes are kept
        // right-aligned: 200 with len 1 gives {0xc8}, and 5 with len 4 gives {0, 0, 0, 5}.
        byte[] b = v.toByteArray();
        if (b.length == len) {
            return b;
        }
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    // DER

    /** Reads the tag and length at off: returns where the contents start and sets pos[0] to their end. */
    static int readTagLength(byte[] b, int off, int[] pos) {
        // A short-form length is the byte itself. For 30 82 01 2c the length is 300, read from two
        // bytes, and the contents start at off + 4.
        int n = b[off + 1] & 0xff;
        off += 2;
        if (n >= 0x80) {
            int count = n - 0x80;
            // An indefinite length (0x80) or more than three length bytes is refused.
            if (count == 0 || count > 3) {
                throw new IllegalArgumentException();
            }
            n = readNumber(b, off, count);
            off += count;
        }
        // The contents must end inside the array, not inside any enclosing element.
        if (off + n > b.length) {
            throw new IllegalArgumentException();
        }
        pos[0] = off + n;
        return off;
    }

    /** Reads the INTEGER at off into values[index]; returns its end. */
    static int parseInteger(byte[] b, int off, BigInteger[] values, int index, int[] pos) {
        int start = readTagLength(b, off, pos);
        // The contents are read as signed two's complement, so a value with its top bit set and no
        // leading zero comes out negative.
        if (b[off] != 2 || pos[0] == start) {
            throw new IllegalArgumentException();
        }
        values[index] = new BigInteger(b, start, pos[0] - start);
        return pos[0];
    }

    /**
     * Reads the SEQUENCE of positive INTEGERs that encodeIntegers writes; a form with a leading
     * version number is another format and is refused.
     */
    static BigInteger[] parseIntegers(byte[] b, int off, int[] pos) {
        if (pos == null) {
            pos = new int[1];
        }
        if (b[off] != 0x30) {
            throw new IllegalArgumentException();
        }
        // pos is reused: parseInteger overwrites it, so afterwards it holds the end of the last
        // INTEGER, or the sequence end when the sequence is empty.
        int at = readTagLength(b, off, pos), end = pos[0], count = 0;
        BigInteger[] values = new BigInteger[8];
        while (at < end) {
            if (count == values.length) {
                values = Arrays.copyOf(values, 2 * count);
            }
            at = parseInteger(b, at, values, count, pos);
            // Zero and negative values are refused, which also rejects a leading version INTEGER
            // of 0.
            if (values[count++].signum() <= 0) {
                throw new IllegalArgumentException();
            }
        }
        // An INTEGER running past the sequence end leaves at beyond end and is caught here.
        if (at != end) {
            throw new IllegalArgumentException();
        }
        return Arrays.copyOf(values, count);
    }

    /** DER SEQUENCE of the values as INTEGERs. */
    static byte[] encodeIntegers(BigInteger[] values) {
        byte[][] parts = new byte[values.length][];
        int length = 0;
        for (int i = 0; i < values.length; i++) {
            // toByteArray is the minimal two's complement form DER asks for, so a 160-bit value
            // with its top bit set takes 21 bytes with a leading zero.
            parts[i] = values[i].toByteArray();
            length += headerLength(parts[i].length) + parts[i].length;
        }
        byte[] out = new byte[headerLength(length) + length];
        int at = writeHeader(0x30, length, out, 0);
        for (byte[] part : parts) {
            at = writeHeader(2, part.length, out, at);
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    private static int headerLength(int length) {
        // The result counts the tag, the length byte and any long-form length bytes, so 200
        // content bytes need 3.
        return length < 0x80 ? 2 : length < 0x100 ? 3 : length < 0x10000 ? 4 : 5;
    }

    private static int writeHeader(int tag, int length, byte[] out, int at) {
        int count = headerLength(length) - 2;
        out[at] = (byte) tag;
        // The long form writes 0x80 plus the count, then the count bytes of the length; a count of
        // 0 writes none.
        out[at + 1] = (byte) (count == 0 ? length : 0x80 | count);
        writeNumber(length, out, at + 2, count);
        return at + 2 + count;
    }

    // Text

    static byte[] decodeHex(String s) {
        int length = s.length();
        byte[] out = new byte[(length + 1) / 2];
        for (int i = 0; i < length; i++) {
            int digit = Character.digit(s.charAt(length - 1 - i), 16);
            if (digit < 0) {
                throw new IllegalArgumentException();
            }
            // Digits are taken from the right, so an odd-length string gets an implied leading
            // zero: "abc" gives {0x0a, 0xbc}.
            out[out.length - 1 - i / 2] |= digit << 4 * (i & 1);
        }
        return out;
    }

    /**
     * Writes to aux the digest of the data named by pair's low half (2 MD2, 4 MD5, 5 SHA-1, as
     * in Certificate2.encode), after its DigestInfo prefix when pair's high half is 0; returns
     * the number of bytes written.
     */
    static int transform(byte[] data, int offset, int length, int pair, byte[] aux) {
        int type = pair & 0xffff;
        // A nonzero high half asks for the bare digest at aux[0]. Otherwise the digest goes after
        // a 15-byte (SHA-1) or 18-byte (MD2, MD5) prefix.
        int prefix = pair >>> 16 != 0 ? 0 : type == 5 ? 15 : 18;
        if (type == 2) {
            md2Digest(null, data, offset, length, aux, prefix);
        } else if (type == 4) {
            md5Digest(null, data, offset, length, aux, prefix);
        } else if (type == 5) {
            sha1Digest(null, data, offset, length, aux, prefix);
        } else {
            throw new IllegalArgumentException();
        }
        if (prefix != 0) {
            // The digest is written first at its final offset, and the prefix is then copied in
            // front of it.
            System.arraycopy(digestInfoPrefixes, type == 5 ? 46 : 28, aux, 0, prefix);
            if (type == 2) {
                aux[13] = 2;
            }
        }
        // For example, 35 bytes for SHA-1 with its prefix, 34 for MD5 with its prefix, and 20 or
        // 16 without.
        return prefix + (type == 5 ? 20 : 16);
    }

    /** Prints the label and a hex dump of the bytes, 16 to a line. */
    static void dump(String label, byte[] data, int off, int len) {
        StringBuilder text = new StringBuilder(label);
        for (int i = 0; i < len; i++) {
            if ((i & 15) == 0) {
                // Each group of 16 bytes starts a new line with its offset in four hex digits, so
                // the second line begins "0010:".
                text.append(String.format("%n%04x:", i));
            }
            text.append(String.format(" %02x", data[off + i] & 0xff));
        }
        System.out.println(text);
    }
}

/*
 * Runs the shared part of an SSLv3 or TLS 1.0 connection above two RecordLayer objects: `writer`
 * sends bytes and `reader` calls back into `receiveRecord` or `receiveV2Record` with each incoming
 * record. Those methods put messages back together and hand handshake messages to the subclass's
 * `processHandshake`. This class holds the handshake hash, the PRF, key derivation and the sending
 * of alerts, ChangeCipherSpec, Finished and certificate messages. Arrays indexed by `side` (0 or
 * 1) keep one slot per direction, and `side ^ 1` is always the peer. `state` moves from handshake
 * to open, closing and closed. `connect` must run first, and in non-blocking mode it waits on this
 * object's monitor until `receiveFinished` or `terminate` calls notify.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetAddress;

/**
 * Subclasses supply `startHandshake`, `processHandshake` and `handleAlert`. This class calls them,
 * reads their int results (0 means carry on, a positive value is an alert to send, negative means
 * already failed), and turns positive results into fatal alerts.
 */
abstract class SslConnection {
    boolean secure;
    /**
     * When false, `terminate` tells `closeSocket` not to keep the socket, and `shutdown` skips
     * waiting for the peer's close.
     */
    boolean resumable;
    SslSocket socket;
    /**
     * Passed back unchanged to each `options` callback, so the callbacks can tell which connection
     * is asking.
     */
    Object peerCorrelator;
    InetAddress peerAddress;
    CipherSuites options;
    boolean blocking;
    /**
     * Set by `connect` before it waits in non-blocking mode. `receiveFinished` clears it when it
     * wakes that waiter, and `connect` checks it to decide whether to wake `receiveFinished` in
     * turn.
     */
    boolean pendingNotify;
    /**
     * Each slot holds a 32-byte random: `side` is filled by `initLocalRandom` and `side ^ 1` by
     * `setPeerRandom`. `clearHandshake` sets both to null.
     */
    final byte[][] randoms = new byte[2][];
    /**
     * The MAC secret, key and IV for each direction, filled by `deriveKeys`. `reader` gets the
     * peer's slot and `writer` gets the local slot.
     */
    private final byte[][] macSecrets = new byte[2][];
    private final byte[][] keys = new byte[2][];
    private final byte[][] ivs = new byte[2][];
    Session session;
    Session pendingSession;
    RecordLayer reader;
    RecordLayer writer;
    BigInteger[] numbers;
    /**
     * Holds one of the STATE_ constants. Only `receiveFinished` sets STATE_OPEN, and only
     * `terminate` sets STATE_CLOSED.
     */
    int state;
    /**
     * Is 0 while the close is clean. `terminate(false)` sets it to 1, and `connect` then throws
     * code 4 instead of 3. In blocking mode `shutdown` stores the reader's result here, and it
     * sets -1 once shutdown has finished.
     */
    int closeReason;
    int pending;
    /**
     * 768 selects the SSLv3 hash and key formulas, and 769 selects the TLS 1.0 PRF. With 512,
     * `sendAlert` sends nothing and `fail` only records the error.
     */
    int version;
    Exception error;
    /**
     * A handshake, alert or ChangeCipherSpec message cut across records. `fragmentFilled` counts
     * the bytes received so far, and `fragmentLength` is the size of the whole message, header
     * included.
     */
    private byte[] fragment;
    private int fragmentFilled;
    private int fragmentLength;
    private int side;
    /**
     * A bit set of EXPECT_ constants that tells which message may come next. `receiveRecord`
     * accepts a ChangeCipherSpec only when EXPECT_CHANGE_CIPHER_SPEC is set.
     */
    int pendingFlags;
    /**
     * Handshake messages are collected here for the Finished hash. `bufferOffset` marks how far
     * whole 64-byte blocks have already been fed into `handshakeMd5`/`handshakeSha`.
     * `sendCertificates` also builds its outgoing message in this buffer.
     */
    byte[] buffer;
    int bufferLength;
    int bufferOffset;
    /**
     * Tells `receiveFinished` whether this side still has to answer with its own Finished.
     */
    private boolean finishedSent;
    /**
     * Reused for each 2-byte alert and for the 1-byte ChangeCipherSpec. Every write to it runs in
     * a synchronized caller or during the handshake.
     */
    private byte[] controlBuffer = new byte[2];
    /**
     * Scratch digest states used in turn as MD5 or SHA-1. They are sized 86 ints, which is big
     * enough for SHA-1, while the MD5-only `handshakeMd5` uses 21.
     */
    int[] innerDigest;
    int[] outerDigest;
    /**
     * Running digests over all buffered handshake messages. `handshakeHash` creates them on first
     * use, and `clearHandshake` drops them.
     */
    int[] handshakeMd5;
    int[] handshakeSha;
    /**
     * Labels chosen by index: `prf` receives the index. Finished uses `side` or `side ^ 1`, export
     * keys use 2 and 3, key expansion uses 5 and export IVs use 6.
     */
    static final byte[][] PRF_LABELS = new byte[7][];
    static final byte[][] SENDER_LABELS;
    /**
     * One packed descriptor per cipher suite, read through `suiteFlags`. `deriveKeys` reads the
     * low nibble as the MAC size, bits 0xf0 as the cipher kind, 0x2000/0x4000 as export key sizes,
     * and any bit of 0x6000 as exportable.
     */
    static final int[] SUITE_FLAGS;
    static final int STATE_HANDSHAKE = 0;
    static final int STATE_OPEN = 1;
    static final int STATE_CLOSING = 2;
    static final int STATE_CLOSED = 3;
    static final int STATE_OPEN_DEFERRED = 4;
    /**
     * Bit values for `pendingFlags`.
     */
    static final int EXPECT_CHANGE_CIPHER_SPEC = 1;
    static final int EXPECT_CERTIFICATE = 2;
    static final int EXPECT_KEY_EXCHANGE = 4;
    static final int EXPECT_CERTIFICATE_VERIFY = 8;
    static final int EXPECT_FINISHED = 16;
    /**
     * 64 bytes of 0x36 and 0x5c, used as the SSLv3 MAC pads in `handshakeHash` and as the HMAC
     * inner and outer pads in `prf`.
     */
    static final byte[] PAD_1;
    static final byte[] PAD_2;

    static {
        String[] labels = { decodeString(""), decodeString(""),
                decodeString(""), decodeString(""),
                decodeString(""), decodeString(""),
                decodeString("") };
        // Each label is converted with the named charset. If that throws, the platform default
        // encoding is used instead, so the table is always filled.
        for (int index = 0; index < 7; index++) {
            try {
                PRF_LABELS[index] = labels[index].getBytes(decodeString(""));
            } catch (Throwable e) {
                PRF_LABELS[index] = labels[index].getBytes();
            }
        }
        PAD_1 = new byte[64];
        PAD_2 = new byte[64];
        for (int index = 0; index < 64; index++) {
            PAD_1[index] = 54;
            PAD_2[index] = 92;
        }
        // Four-byte sender values indexed by side, mixed into the SSLv3 Finished hash.
        SENDER_LABELS = new byte[][] { { 0x43, 0x4c, 0x4e, 0x54 }, { 0x53, 0x52, 0x56, 0x52 } };
        // There are 33 entries (indexes 0 to 32). For example, 274994 is 0x43232: the low nibble 2
        // gives a 20-byte MAC, 0x30 gives an 8-byte key, 0x2000 makes it exportable with 5 bytes
        // of key material, and a type above 16 adds an 8-byte IV.
        SUITE_FLAGS = new int[] { 0, -2105474815, -2105474814, -2105462511, -2105474799, -2105474798,
                -2105462495, -2105474750, -2105462478, -2105474766, -2105474734, 274994, 262706, 262738,
                209458, 197170, 197202, 144178, 131890, 131922, 78642, 66354, 66386, 13073, 785, 13106,
                818, 850, -2105458382, 148274, -2105458414, 148242, 131858 };
    }

    /**
     * Only the low byte of the suite number is used. Values 98 and above are moved down by 70 so
     * they follow the low block in the table, for example 98 becomes 28 and 102 becomes 32, the
     * last entry.
     */
    static int suiteFlags(int suite) {
        int index;
        if ((index = suite & 0xff) >= 98) {
            index -= 70;
        }
        return SUITE_FLAGS[index];
    }

    /**
     * Wires both record layers to the socket streams and starts the handshake. If `startHandshake`
     * returns anything but 0, it goes straight to throwing the stored error. Otherwise it waits
     * for the outcome: non-blocking mode sleeps on the monitor, and blocking mode reads records
     * itself.
     */
    synchronized void connect(SslSocket socket, boolean resumable, int side, CipherSuites options, boolean blocking) throws IOException, SslException {
        if (options.debug) {
            System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
        }
        this.options = options;
        this.socket = socket;
        this.peerCorrelator = socket.correlator;
        this.resumable = resumable;
        this.side = side;
        this.blocking = blocking;
        this.peerAddress = socket.getInetAddress();
        this.writer = new RecordLayer(this, socket.getRawOutputStream(), null, blocking);
        this.reader = new RecordLayer(this, null, socket.getRawInputStream(), blocking);
        if (this.startHandshake(null) == 0) {
            // `timeouts[2]` bounds the whole wait, and 0 means `wait()` with no limit.
            int timeout = options.timeouts[2];
            try {
                if (!blocking) {
                    this.pendingNotify = true;
                    if (timeout == 0) {
                        this.wait();
                    } else {
                        this.wait(timeout);
                    }
                    // `receiveFinished` cleared the flag and is now waiting. This notify releases
                    // it so both threads can carry on.
                    if (!this.pendingNotify) {
                        this.notifyAll();
                    }
                } else {
                    // Read records until the handshake leaves its initial state or the read times out.
                    while (this.reader.readRecord(timeout) == 0 && this.state == STATE_HANDSHAKE) {}
                }
            } catch (InterruptedException e) {}
            if (this.state == STATE_OPEN || this.state == STATE_OPEN_DEFERRED) {
                // If the handshake ended in STATE_OPEN_DEFERRED, the writer is marked failed
                // before returning.
                if (this.state != STATE_OPEN) {
                    this.writer.failed = true;
                }
                // Puts back the timeout the socket had at the application level, since reads
                // during the handshake used the handshake timeout.
                this.socket.setSoTimeout(this.socket.soTimeout);
                return;
            }
            // If the wait timed out while still handshaking, the connection is shut down without
            // keeping the socket for reuse.
            if (this.state == STATE_HANDSHAKE) {
                this.resumable = false;
                this.shutdown();
            }
        }
        // Errors that are not SslException are rethrown as they are. Anything else stored in
        // `error` must be an IOException, or the cast fails.
        if (this.error != null && !(this.error instanceof SslException)) {
            if (this.error instanceof RuntimeException) {
                throw (RuntimeException) this.error;
            }
            throw (IOException) this.error;
        }
        // If no error was recorded, it throws code 4 after an abortive close (closeReason 1) and
        // code 3 otherwise. The peer address and correlator are added so callers can report them.
        SslException exception = this.error == null
                ? new SslException(this.closeReason == 1 ? 4 : 3, 0, null)
                : (SslException) this.error;
        exception.peer = this.peerAddress;
        exception.correlator = this.peerCorrelator;
        throw exception;
    }

    synchronized Session getPendingSession() {
        return this.pendingSession;
    }

    /**
     * The one place that moves to STATE_CLOSED. It releases the session, closes the writer, closes
     * the socket and wakes any non-blocking waiter. Callers must already hold the monitor, since
     * `notifyAll` needs it.
     */
    private void terminate(boolean graceful) {
        if (this.options.debug) {
            System.out.println(new StringBuffer(decodeString(""))
                    .append(graceful ? decodeString("") : decodeString(""))
                    .append(this).append("").toString());
        }
        if (this.session != null) {
            Session.release(this.session, this, graceful);
        }
        this.writer.closeWriter();
        if (!graceful) {
            this.closeReason = 1;
        }
        this.state = STATE_CLOSED;
        if (this.socket != null) {
            try {
                // The socket is offered for reuse only after a clean close of a resumable
                // connection with no error. `socket` becomes null only if `closeSocket` succeeds.
                this.socket.closeSocket(this.resumable && this.closeReason == 0 && this.error == null);
                this.socket = null;
            } catch (IOException e) {}
        }
        if (!this.blocking) {
            this.notifyAll();
        }
    }

    /**
     * A connection collected while still open is shut down without waiting for the peer's
     * close_notify, because `resumable` is cleared first.
     */
    protected void finalize() {
        if (this.state != STATE_CLOSED) {
            try {
                this.resumable = false;
                this.shutdown();
            } catch (Exception e) {}
        }
    }

    /**
     * Grows the buffer to the old size plus `length` plus 4096 spare bytes when needed, keeping
     * the data already there. It returns where the new bytes start. A null `data` only reserves
     * space. For example, on an empty buffer, appending 100 bytes makes a 4196-byte array, returns
     * 0 and leaves `bufferLength` at 100.
     */
    final int appendToBuffer(byte[] data, int offset, int length) {
        int capacity = this.buffer == null ? 0 : this.buffer.length;
        int start = this.bufferLength;
        if (capacity - start < length) {
            byte[] grown = new byte[capacity + length + 4096];
            if (capacity != 0) {
                System.arraycopy(this.buffer, 0, grown, 0, start);
            }
            this.buffer = grown;
        }
        if (data != null) {
            System.arraycopy(data, offset, this.buffer, start, length);
        }
        this.bufferLength += length;
        return start;
    }

    // Hashes the buffered handshake messages; SSLv3 adds the sender, master secret and pads.
    final byte[] handshakeHash(byte[] sender, byte[] out, int offset, boolean withMd5) {
        // The output holds an MD5 result of 16 bytes at `offset` (when `withMd5` is true),
        // followed by 20 bytes of SHA-1, so a full Finished hash is 36 bytes.
        int shaOffset = offset + (withMd5 ? 16 : 0);
        if (out == null) {
            out = new byte[shaOffset + 20];
        }
        // Both running digests start together on first use. The int arrays carry digest state from
        // one call to the next, so bytes already absorbed are not hashed again.
        if (this.handshakeMd5 == null) {
            ByteUtil.md5Init(this.handshakeMd5 = new int[21]);
            ByteUtil.sha1Init(this.handshakeSha = new int[86]);
        }
        byte[] target = null;
        while (true) {
            int length;
            // Whole 64-byte blocks go into the running digests with a null output, and
            // `bufferOffset` moves past them. Under TLS, a remainder that is an exact multiple of
            // 64 is finished at once by pointing `target` at `out`.
            if ((length = this.bufferLength - this.bufferOffset) / 64 > 0) {
                if (this.version != 768 && length % 64 == 0) {
                    target = out;
                }
                // Rounds down to a multiple of 64. For example, 200 pending bytes become 192, and
                // the last 8 bytes are left for the next pass.
                length &= 0x7fffffc0;
            } else {
                if (this.version == 768) {
                    // Outer input: 48 bytes of master secret, then pad bytes, then the inner
                    // digest. MD5 reads 112 bytes with its inner result at 96, and SHA-1 reads 108
                    // bytes with its inner result at 88, so it sees only 40 pad bytes.
                    byte[] outerInput = new byte[112];
                    System.arraycopy(this.session.masterSecret, 0, outerInput, 0, 48);
                    System.arraycopy(PAD_2, 0, outerInput, 48, 48);
                    // The sender, secret and pad are appended only for this computation.
                    // `bufferLength` is restored below so the buffered handshake data is left
                    // unchanged.
                    int savedLength = this.bufferLength;
                    if (sender != null) {
                        this.appendToBuffer(sender, 0, 4);
                    }
                    this.appendToBuffer(this.session.masterSecret, 0, 48);
                    this.appendToBuffer(PAD_1, 0, 48);
                    if (this.innerDigest == null) {
                        this.innerDigest = new int[86];
                    }
                    if (withMd5) {
                        // The MD5 outer hash has to finish before the SHA-1 inner hash writes to
                        // bytes 88 to 107. Those bytes overlap the MD5 inner result at 96.
                        ByteUtil.md5(this.handshakeMd5, this.buffer, this.bufferOffset, this.bufferLength - this.bufferOffset, outerInput, 96);
                        ByteUtil.md5(ByteUtil.md5Init(this.innerDigest), outerInput, 0, 112, out, offset);
                    }
                    // SHA-1 drops the last 8 of the 48 PAD_1 bytes, because its inner pad is 40
                    // bytes long.
                    ByteUtil.sha1(this.handshakeSha, this.buffer, this.bufferOffset, this.bufferLength - this.bufferOffset - 8, outerInput, 88);
                    ByteUtil.sha1(ByteUtil.sha1Init(this.innerDigest), outerInput, 0, 108, out, shaOffset);
                    this.bufferLength = savedLength;
                    return out;
                }
                // Under TLS, fewer than 64 remaining bytes are hashed and the digests written into
                // `out`.
                target = out;
            }
            if (withMd5 || target == null) {
                ByteUtil.md5(this.handshakeMd5, this.buffer, this.bufferOffset, length, target, offset);
            }
            ByteUtil.sha1(this.handshakeSha, this.buffer, this.bufferOffset, length, target, shaOffset);
            if (target != null) {
                return out;
            }
            this.bufferOffset += length;
        }
    }

    // SSLv3 key expansion, or the TLS 1.0 PRF built from MD5 and SHA-1 over the two secret halves.
    final byte[] prf(byte[] secret, int label, byte[] seed1, byte[] seed2, int length, int offset) {
        // The SSLv3 branch builds MD5(secret + SHA-1(letters + secret + seed1 + seed2)) for rounds
        // 'A', 'BB', 'CCC' and so on, taking 16 bytes per round. The TLS branch XORs P_MD5 over
        // the first half of the secret with P_SHA-1 over the second half. Either way, the result
        // array is `offset + length` long, and the first `offset` bytes are left free for a
        // header.
        if (this.innerDigest == null) {
            this.innerDigest = new int[86];
        }
        if (this.outerDigest == null) {
            this.outerDigest = new int[86];
        }
        int end;
        byte[] result = new byte[end = length + offset];
        if (this.version == 768) {
            // For example, `end` 104 gives 7 rounds of 16 bytes, which makes 112 and covers 104.
            // `input` keeps `rounds` free bytes before the secret, so round r writes r+1 copies of
            // its letter just ahead of it.
            int rounds = (end + 15) / 16;
            byte[] digest = new byte[secret.length + 20];
            int secretLength = secret.length;
            int inputLength;
            byte[] input = new byte[inputLength = rounds + secretLength + 64];
            System.arraycopy(secret, 0, input, rounds, secretLength);
            System.arraycopy(secret, 0, digest, 0, secretLength);
            System.arraycopy(seed1, 0, input, rounds + secretLength, 32);
            System.arraycopy(seed2, 0, input, rounds + secretLength + 32, 32);
            ByteUtil.sha1Init(this.innerDigest);
            ByteUtil.md5Init(this.outerDigest);
            int round = 0;
            while (true) {
                int index = 0;
                do {
                    input[rounds - 1 - index] = (byte) (65 + round);
                } while (++index <= round);
                int start;
                ByteUtil.sha1(this.innerDigest, input, start = rounds - 1 - round, inputLength - start, digest, secretLength);
                // `digest` holds the secret followed by the SHA-1 result. MD5 over it overwrites
                // the SHA-1 bytes with the 16 output bytes of this round.
                ByteUtil.md5(this.outerDigest, digest, 0, secretLength + 20, digest, secretLength);
                int copied = 0;
                do {
                    result[offset] = digest[secretLength + copied];
                    if (++offset == end) {
                        return result;
                    }
                } while (++copied < 16);
                round++;
            }
        }
        // `half` is rounded up. A 48-byte master secret gives 24 and 24; an odd length gives
        // halves that share the middle byte. A null secret gives an empty HMAC key, meaning plain
        // pads only.
        int half = secret == null ? -1 : (secret.length + 1) / 2;
        int position = offset;
        byte[] labelBytes = PRF_LABELS[label];
        int labelLength;
        // Layout: a 64-byte keyed pad, then the label, then the seed. When `seed1` is null, the
        // 36-byte handshake hash is the seed, giving 84 + 36 = 120. The spare 84 bytes leave room
        // for shifting the seed to 80 or 84 below. `outerBlock` is 64 pad bytes plus a 20-byte
        // digest slot.
        byte[] innerBlock = new byte[(labelLength = labelBytes.length) + (seed1 != null ? seed1.length + seed2.length + 84 : 120)];
        byte[] outerBlock = new byte[84];
        int seedLength = innerBlock.length - 84;
        System.arraycopy(labelBytes, 0, innerBlock, 64, labelLength);
        labelLength += 64;
        if (seed1 != null) {
            System.arraycopy(seed1, 0, innerBlock, labelLength, seed1.length);
            System.arraycopy(seed2, 0, innerBlock, labelLength + seed1.length, seed2.length);
        } else {
            this.handshakeHash(null, innerBlock, labelLength, true);
        }
        int secretOffset = 0;
        nextHalf:
        while (true) {
            // The pads are reset for each half, then XORed with that half of the secret to form
            // the HMAC inner and outer keys.
            System.arraycopy(PAD_1, 0, innerBlock, 0, 64);
            System.arraycopy(PAD_2, 0, outerBlock, 0, 64);
            if (secret != null) {
                int index = 0;
                do {
                    innerBlock[index] = (byte) (0x36 ^ secret[index + secretOffset]);
                    outerBlock[index] = (byte) (0x5c ^ secret[index + secretOffset]);
                } while (++index < half);
            }
            // `secretOffset` 0 marks the MD5 pass. Any other value, including -1 for a null
            // secret, runs the SHA-1 pass.
            if (secretOffset == 0) {
                ByteUtil.md5(ByteUtil.md5Init(this.innerDigest), innerBlock, 0, 64, null, 0);
                ByteUtil.md5(ByteUtil.md5Init(this.outerDigest), outerBlock, 0, 64, null, 0);
            } else {
                ByteUtil.sha1(ByteUtil.sha1Init(this.innerDigest), innerBlock, 0, 64, null, 0);
                ByteUtil.sha1(ByteUtil.sha1Init(this.outerDigest), outerBlock, 0, 64, null, 0);
            }
            int dataLength = seedLength;
            while (true) {
                if (secretOffset == 0) {
                    // First A(1) = HMAC(label + seed). After the first block, the seed is moved to
                    // 80 so A(i) can sit at 64 in front of it, and `dataLength` becomes 16 so the
                    // next A is HMAC(A(i)) only.
                    ByteUtil.md5(this.innerDigest, innerBlock, 64, dataLength, outerBlock, 64);
                    if (position == offset) {
                        System.arraycopy(innerBlock, 64, innerBlock, 80, seedLength);
                        dataLength = 16;
                    }
                    ByteUtil.md5(this.outerDigest, outerBlock, 64, 16, innerBlock, 64);
                    // Output block i = HMAC(A(i) + label + seed). Its 16 bytes are copied straight
                    // into `result`.
                    ByteUtil.md5(this.innerDigest, innerBlock, 64, seedLength + 16, outerBlock, 64);
                    ByteUtil.md5(this.outerDigest, outerBlock, 64, 16, outerBlock, 64);
                    int index = 0;
                    do {
                        result[position] = outerBlock[64 + index];
                        // When the MD5 stream has filled the result, the seed is moved back to 64
                        // and the loop restarts for the SHA-1 half at the second part of the
                        // secret.
                        if (++position == end) {
                            position = offset;
                            secretOffset = secret != null ? secret.length - half : -1;
                            System.arraycopy(innerBlock, 80, innerBlock, 64, seedLength);
                            continue nextHalf;
                        }
                    } while (++index < 16);
                    continue;
                }
                ByteUtil.sha1(this.innerDigest, innerBlock, 64, dataLength, outerBlock, 64);
                if (position == offset) {
                    // The SHA-1 pass uses the same steps with a 20-byte A(i), so the seed moves to
                    // 84, which is the last place the array allows.
                    System.arraycopy(innerBlock, 64, innerBlock, 84, seedLength);
                    dataLength = 20;
                }
                ByteUtil.sha1(this.outerDigest, outerBlock, 64, 20, innerBlock, 64);
                ByteUtil.sha1(this.innerDigest, innerBlock, 64, seedLength + 20, outerBlock, 64);
                ByteUtil.sha1(this.outerDigest, outerBlock, 64, 20, outerBlock, 64);
                int index = 0;
                do {
                    // SHA-1 output is XORed over the MD5 stream already in `result`.
                    result[position] ^= outerBlock[64 + index];
                    if (++position == end) {
                        return result;
                    }
                } while (++index < 20);
            }
        }
    }

    /**
     * Hashes client random, server random and the given parameter bytes. The output layout is the
     * same as `handshakeHash`: optional MD5 at `outOffset`, then SHA-1.
     */
    final byte[] keyExchangeHash(byte[] params, int offset, int length, byte[] out, int outOffset, boolean withMd5) {
        int shaOffset = outOffset + (withMd5 ? 16 : 0);
        if (out == null) {
            out = new byte[shaOffset + 20];
        }
        byte[] data = new byte[64 + length];
        System.arraycopy(this.randoms[0], 0, data, 0, 32);
        System.arraycopy(this.randoms[1], 0, data, 32, 32);
        System.arraycopy(params, offset, data, 64, length);
        if (this.innerDigest == null) {
            this.innerDigest = new int[86];
        }
        if (withMd5) {
            ByteUtil.md5(ByteUtil.md5Init(this.innerDigest), data, 0, data.length, out, outOffset);
        }
        ByteUtil.sha1(ByteUtil.sha1Init(this.innerDigest), data, 0, data.length, out, shaOffset);
        return out;
    }

    /**
     * The PRF key block holds two MAC secrets, then two pieces of key material, then two IVs, with
     * slot 0 before slot 1 in each pair. Export suites then stretch the short key material into
     * full keys and make their IVs from the randoms instead of the key block.
     */
    final void deriveKeys() {
        int position = 0;
        int flags;
        boolean exportable = ((flags = suiteFlags(this.session.cipherSuite)) & 0x6000) != 0;
        int macLength = (flags & 0xf) == 1 ? 16 : 20;
        int cipherType;
        int keyLength;
        int keyMaterialLength;
        if ((cipherType = flags & 0xf0) == 80) {
            keyLength = 24;
            keyMaterialLength = 24;
        } else if (cipherType == 48) {
            // The cipher kind decides the sizes: 80 gives 24-byte keys, 48 gives 8-byte keys with
            // 5 bytes of material when 0x2000 is set, and other non-zero kinds give 16-byte keys.
            // Export suites use 5 or 7 bytes of material instead, and kind 0 uses no key at all.
            keyMaterialLength = (flags & 0x2000) != 0 ? 5 : 8;
            keyLength = 8;
        } else if (cipherType != 0) {
            keyMaterialLength = exportable ? (flags & 0x4000) == 0 ? 5 : 7 : 16;
            keyLength = 16;
        } else {
            keyLength = 0;
            keyMaterialLength = 0;
        }
        int ivLength = cipherType <= 16 ? 0 : 8;
        // For example, flags 0x43232 give 2 × (20 + 5) = 50 bytes before the IVs, and 66 bytes in
        // total. The MAC secrets take 0 to 39, the key material 40 to 44 and 45 to 49, and the IVs
        // 50 to 65.
        int ivOffset = 2 * (macLength + keyMaterialLength);
        byte[] keyBlock;
        byte[] material = keyBlock = this.prf(this.session.masterSecret, 5, this.randoms[1], this.randoms[0], ivOffset + 2 * ivLength, 0);
        int index = 0;
        do {
            System.arraycopy(material, position, this.macSecrets[index] = new byte[macLength], 0, macLength);
            position += macLength;
        } while (++index < 2);
        if (keyMaterialLength != 0) {
            // The export input holds the key material, and for SSLv3 it also holds 64 bytes of
            // randoms with this direction's random first.
            byte[] exportInput = exportable ? new byte[keyMaterialLength + (this.version == 769 ? 0 : 64)] : null;
            int direction = 0;
            do {
                this.keys[direction] = new byte[keyLength];
                System.arraycopy(material, position, exportable ? exportInput : this.keys[direction], 0, keyMaterialLength);
                position += keyMaterialLength;
                if (exportable) {
                    if (this.version == 769) {
                        this.keys[direction] = this.prf(exportInput, direction + 2, this.randoms[0], this.randoms[1], keyLength, 0);
                    } else {
                        System.arraycopy(this.randoms[direction], 0, exportInput, keyMaterialLength, 32);
                        System.arraycopy(this.randoms[direction ^ 1], 0, exportInput, keyMaterialLength + 32, 32);
                        // The MD5 result is written over the start of `material`. Those bytes were
                        // already copied out as MAC secrets, so nothing still needed is lost.
                        ByteUtil.md5(ByteUtil.md5Init(this.innerDigest), exportInput, 0, exportInput.length, material, 0);
                        System.arraycopy(material, 0, this.keys[direction], 0, keyLength);
                    }
                }
                if (ivLength != 0) {
                    if (exportable) {
                        if (this.version == 769) {
                            if (direction == 0) {
                                // Under TLS, one PRF call makes both export IVs. It runs only for
                                // direction 0, and `ivOffset` then moves through them.
                                keyBlock = this.prf(null, 6, this.randoms[0], this.randoms[1], 2 * ivLength, 0);
                                ivOffset = 0;
                            }
                        } else {
                            // The SSLv3 export IV is MD5 over the two randoms in this direction's
                            // order, so each direction gets a different IV from the front of
                            // `keyBlock`.
                            ByteUtil.md5(ByteUtil.md5Init(this.innerDigest), exportInput, keyMaterialLength, 64, keyBlock, 0);
                            ivOffset = 0;
                        }
                    }
                    System.arraycopy(keyBlock, ivOffset, this.ivs[direction] = new byte[ivLength], 0, ivLength);
                    ivOffset += ivLength;
                }
            } while (++direction < 2);
        }
    }

    /**
     * Handles a record in the older two-byte-header format. It returns 0 to carry on and -1 once
     * the connection has been closed. Any failure sends an error in that format or an alert, then
     * closes abortively.
     */
    final synchronized int receiveV2Record(byte[] data, int offset, int length) {
        if (this.options.debug) {
            System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
        }
        if (this.state == STATE_CLOSED) {
            return -1;
        }
        // 10 is reported when the record arrives outside a handshake it can serve. A throwable
        // from the subclass becomes 47.
        int result = 10;
        try {
            if (this.side != 0 && this.state == STATE_HANDSHAKE && (result = this.processHandshake(data, data[offset], offset, length, 0)) == 0) {
                return 0;
            }
        } catch (Throwable e) {
            result = 47;
        }
        if (this.side == 0 && this.options.tls20Enabled) {
            result = -1;
            if (this.state == STATE_HANDSHAKE) {
                // A message of type 0 is an error. Its 2-byte code maps to an alert number as code
                // / 2 + 40; for example, code 4 gives 42.
                if (data[offset] == 0) {
                    int alert = ByteUtil.readShort(data, offset + 1) / 2 + 40;
                    this.error = new SslException(2, alert, null);
                    if (this.options.debug) {
                        System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
                        logAlert(2, alert);
                    }
                } else if ((result = this.processHandshake(data, data[offset], offset, length, 0)) == 0) {
                    return 0;
                }
            }
            // `sendV2Error` returns -1 for fatal level 2. That stops the alert below from also
            // being sent.
            if (result > 0) {
                result = this.sendV2Error(2, result);
            }
        }
        if (result > 0) {
            this.sendAlert(2, result);
        }
        this.terminate(false);
        return -1;
    }

    abstract int handleAlert(int level, int description);

    abstract int processHandshake(byte[] data, byte type, int offset, int length, int source);

    abstract int startHandshake(CipherSuites options);

    /**
     * Splits a record into complete messages, joining messages cut across records. Handshake
     * messages go to the subclass, a ChangeCipherSpec installs the peer's keys, and alerts are
     * acted on. It returns 0 when all data is used, `type` while a message is still partial, and
     * -2 after close_notify. Otherwise it closes and returns the final result.
     */
    final synchronized int receiveRecord(int type, byte[] data, int offset, int length) {
        if (this.options.debug) {
            System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
        }
        int result = -1;
        try {
            while (true) {
                if (length <= 0) {
                    return 0;
                }
                int start;
                // A message that arrives whole is read in place from `data`, with no copy. Only a
                // partial message is copied into its own array.
                if (this.fragment == null) {
                    this.fragment = data;
                    if (type == 20) {
                        this.fragmentLength = 1;
                    } else if (type == 21) {
                        this.fragmentLength = 2;
                    } else if (type == 22) {
                        this.fragmentLength = 4;
                        // The handshake length is added only when the 4-byte header is present.
                        // For a shorter first piece, only the header bytes are collected first.
                        if (length >= 4) {
                            this.fragmentLength += ByteUtil.readNumber(data, offset + 1, 3);
                        }
                    }
                    if (this.fragmentLength > length) {
                        System.arraycopy(data, offset, this.fragment = new byte[this.fragmentLength], 0, length);
                        this.fragmentFilled = length;
                        return type;
                    }
                    start = offset;
                    length -= this.fragmentLength;
                    offset += this.fragmentLength;
                } else {
                    // Example: a 100-byte body arriving as 2 bytes and then 102 bytes. The first
                    // call stores 2 bytes of header. The second call completes the header, reads
                    // the length 100, grows `fragment` to 104 and fills it.
                    if (type == 22 && this.fragmentFilled < 4) {
                        int count;
                        if ((count = 4 - this.fragmentFilled) > length) {
                            count = length;
                        }
                        System.arraycopy(data, offset, this.fragment, this.fragmentFilled, count);
                        if ((this.fragmentFilled += count) < 4) {
                            return type;
                        }
                        length -= count;
                        offset += count;
                        this.fragmentLength += ByteUtil.readNumber(this.fragment, 1, 3);
                        System.arraycopy(this.fragment, 0, this.fragment = new byte[this.fragmentLength], 0, this.fragmentFilled);
                    }
                    int count;
                    if ((count = this.fragmentLength - this.fragmentFilled) > length) {
                        count = length;
                    }
                    System.arraycopy(data, offset, this.fragment, this.fragmentFilled, count);
                    if ((this.fragmentFilled += count) < this.fragmentLength) {
                        return type;
                    }
                    length -= count;
                    offset += count;
                    start = 0;
                }
                byte[] message = this.fragment;
                this.fragment = null;
                if (this.state == STATE_CLOSED) {
                    return -1;
                }
                if (type == 22) {
                    if (this.options.debug) {
                        System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
                    }
                    // Once closing has started, handshake messages end the loop instead of being
                    // processed.
                    if (this.state != STATE_CLOSING && (result = this.processHandshake(message, message[start], start, this.fragmentLength, 3)) == 0) {
                        continue;
                    }
                    break;
                }
                if (type == 20) {
                    if (this.options.debug) {
                        System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
                    }
                    if (this.state != STATE_CLOSING) {
                        if (message[start] == 1) {
                            if ((EXPECT_CHANGE_CIPHER_SPEC & this.pendingFlags) != 0) {
                                int peer;
                                // The peer's keys go into the reader at once, so the Finished that
                                // follows is decrypted with them. After that, only Finished is
                                // accepted.
                                this.reader.initKeys(this.macSecrets[peer = this.side ^ 1], this.keys[peer], this.ivs[peer]);
                                this.pendingFlags = EXPECT_FINISHED;
                                continue;
                            }
                            result = 10;
                            break;
                        }
                        result = 47;
                    }
                    break;
                }
                if (type != 21) {
                    break;
                }
                if (this.options.debug) {
                    System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
                    logAlert(message[start], message[start + 1]);
                }
                byte level;
                if ((level = message[start]) != 1 && level != 2) {
                    result = 47;
                    break;
                }
                byte description;
                if ((description = message[start + 1]) == 0) {
                    // A warning close_notify is answered with our own unless we are already
                    // closing. In both cases the close counts as graceful.
                    if (level == 1 && this.state != STATE_CLOSING) {
                        this.sendAlert(1, 0);
                    }
                    this.terminate(true);
                    return -2;
                }
                if (this.state == STATE_CLOSING) {
                    break;
                }
                if (level == 1) {
                    // Under TLS, warning 90 is ignored, and warning 100 returns 40 to the caller
                    // without an alert or close here.
                    if (this.version == 769) {
                        if (description == 90) {
                            continue;
                        }
                        if (description == 100) {
                            return 40;
                        }
                    }
                    // Warnings 42 to 46 are passed to `handleAlert`. Under SSLv3 the range starts
                    // at 41 when `side` is 1.
                    if (description >= 42 - (this.version == 768 ? this.side : 0) && description <= 46) {
                        if ((result = this.handleAlert(level, description)) == 0) {
                            continue;
                        }
                        break;
                    }
                    result = 47;
                    break;
                }
                // A fatal alert from the peer is recorded as the error unless one already exists.
                // No alert is sent back, because `result` stays -1.
                if (this.error == null) {
                    this.error = new SslException(2, description, null);
                }
                break;
            }
        } catch (Throwable e) {
            result = 47;
        }
        if (result > 0) {
            this.sendAlert(2, result);
            result = -1;
        }
        this.terminate(false);
        return result;
    }

    /**
     * Called when the connection fails outside `receiveRecord`. Reason -2 on an open connection
     * counts as a graceful close. A positive reason is sent as a fatal alert, except with version
     * 512, where it is only recorded. Any other case closes abortively and returns -1.
     */
    final synchronized int fail(int reason, Exception cause) {
        if (this.options.debug) {
            System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
            logError(reason);
        }
        if (this.state == STATE_CLOSED) {
            return -1;
        }
        if (this.state != STATE_CLOSING) {
            if (reason == -2) {
                if (this.state == STATE_OPEN) {
                    this.terminate(true);
                    return -2;
                }
            } else if (reason > 0) {
                if (this.version == 512) {
                    this.error = new SslException(1, reason, null);
                } else {
                    this.sendAlert(2, reason);
                }
            }
        }
        if (this.error == null) {
            this.error = cause;
        }
        this.terminate(false);
        return -1;
    }

    /**
     * Checks a Certificate message: a 4-byte header, a 3-byte list length that must equal `length
     * - 7`, then entries of 3-byte length plus encoding. It returns 0 on success, or the alert
     * number to send.
     */
    final int receiveCertificates(byte[] data, int offset, int length) {
        int remaining;
        if ((remaining = length - 7) >= 0 && ByteUtil.readNumber(data, offset + 4, 3) == remaining) {
            // Under TLS, an empty list seen when `side` is not 0 is accepted only if
            // `shouldRequestCert` returns true. A false result or an exception gives 40.
            if (remaining == 0 && this.version == 769 && this.side != 0) {
                try {
                    if (this.options.shouldRequestCert(this.peerCorrelator)) {
                        return 0;
                    }
                } catch (Exception e) {
                    this.error = e;
                }
                return 40;
            }
            int position = offset + 7;
            Certificate2 first = null;
            Certificate2 last = null;
            while (true) {
                if (remaining < 3) {
                    return 47;
                }
                try {
                    int certLength = ByteUtil.readNumber(data, position, 3);
                    position += 3;
                    if (certLength > 0) {
                        remaining -= 3;
                        if (remaining < certLength) {
                            return 47;
                        }
                        byte[] encoded;
                        System.arraycopy(data, position, encoded = new byte[certLength], 0, certLength);
                        // Each later certificate is linked with the one before it through
                        // `linkIssuer`. If that throws, `verifyChainAndNext` can let parsing go
                        // on.
                        Certificate2 cert = new Certificate2(encoded, null);
                        if (first == null) {
                            first = cert;
                        } else {
                            try {
                                cert.linkIssuer(last, true);
                            } catch (CertificateException2 e) {
                                if (!this.options.verifyChainAndNext(this.peerCorrelator, last, cert, e)) {
                                    throw e;
                                }
                            }
                        }
                        last = cert;
                        position += certLength;
                        if ((remaining -= certLength) == 0) {
                            // The whole chain is checked from the first certificate. A rejected
                            // chain gives 48 under TLS and 46 under SSLv3.
                            if (this.options.verifyPeerChain(this.peerCorrelator, first)) {
                                this.session.peerCertificate = first;
                                return 0;
                            }
                            if (this.version == 769) {
                                return 48;
                            }
                            return 46;
                        }
                        continue;
                    }
                    // A zero-length entry gives 47.
                    return 47;
                } catch (CertificateException2 e) {
                    this.error = e;
                    // Certificate errors map to alerts by reason: 12 or 13 give 45, 25 gives 44,
                    // 11 gives 43, and anything else gives 42.
                    if (e.reason == 12 || e.reason == 13) {
                        return 45;
                    }
                    if (e.reason == 25) {
                        return 44;
                    }
                    if (e.reason == 11) {
                        return 43;
                    }
                } catch (Exception e) {
                    this.error = e;
                }
                return 42;
            }
        }
        return 47;
    }

    /**
     * `length` includes the 4-byte header. The expected value is computed with the peer's label or
     * sender (`side ^ 1`), using the handshake hash as it stands before this message is added.
     */
    final int receiveFinished(byte[] data, int offset, int length) {
        if (this.options.debug) {
            System.out.println(decodeString(""));
        }
        int verifyLength = length - 4;
        byte[] expected;
        if (this.version == 769) {
            if (verifyLength != 12) {
                return 50;
            }
            expected = this.prf(this.session.masterSecret, this.side ^ 1, null, null, 12, 0);
        } else {
            if (verifyLength != 36) {
                return 47;
            }
            expected = this.handshakeHash(SENDER_LABELS[this.side ^ 1], null, 0, true);
        }
        if (!ByteUtil.regionEquals(data, offset + 4, expected, 0, verifyLength)) {
            if (this.version == 769) {
                return 51;
            }
            return 40;
        }
        // If this side has not yet sent its Finished, the peer's Finished is added to the hash
        // buffer first. Our Finished must cover it.
        if (!this.finishedSent) {
            this.appendToBuffer(data, offset, length);
            if (this.sendFinished(false) != 0) {
                return -1;
            }
        }
        try {
            // The application callback can reject the session. In that case the handshake fails
            // with 40.
            if (!this.options.handleSessionMessage(this.peerCorrelator, this.pendingSession = this.session, this.session.masterSecret)) {
                return 40;
            }
        } catch (Exception e) {
            this.error = e;
            return 40;
        }
        // Done with this handshake before a thread waiting in connect can start the next one.
        Session.register(this.session, this);
        this.clearHandshake();
        // After the handshake, a side 0 connection waits for
        // `ClientHandshake.EXPECT_HELLO_REQUEST`, and any other side uses 2.
        this.pendingFlags = this.side == 0 ? ClientHandshake.EXPECT_HELLO_REQUEST : 2;
        this.state = STATE_OPEN;
        // The writer's timeout is set to 0 and the reader switches to `timeouts[0]`.
        this.writer.setTimeout(0L);
        this.reader.setTimeout(this.options.timeouts[0]);
        // Wakes the thread waiting in `connect` and then waits until that thread notifies back.
        if (!this.blocking && this.pendingNotify) {
            this.notifyAll();
            this.pendingNotify = false;
            try {
                this.wait();
            } catch (InterruptedException e) {}
        }
        return 0;
    }

    /**
     * Sends a 2-byte alert. It returns -1 for a fatal alert or a failed write, and 0 for a
     * delivered warning. A fatal alert also wraps any earlier error that is not an SslException,
     * so the cause is kept.
     */
    final int sendAlert(int level, int description) {
        if (this.version == 512) {
            return -1;
        }
        if (this.options.debug) {
            System.out.println(decodeString(""));
            logAlert(level, description);
        }
        if ((this.controlBuffer[0] = (byte) level) == 2 && !(this.error instanceof SslException)) {
            this.error = new SslException(1, description, this.error);
        }
        this.controlBuffer[1] = (byte) description;
        try {
            this.writer.write(21, this.controlBuffer, 0, 2, 2);
        } catch (Exception e) {
            // If sending close_notify fails, the failure is ignored and no error is recorded.
            if (description != 0) {
                if (this.error == null) {
                    this.error = e;
                }
                return -1;
            }
        }
        if (level == 2) {
            return -1;
        }
        return 0;
    }

    /**
     * The caller leaves 4 free bytes at `offset` for the type and 3-byte length. `length` counts
     * only the body. A true `flush` passes 2 to the writer, otherwise 0.
     */
    final int sendHandshakeRecord(int type, byte[] data, int offset, int length, boolean flush) {
        data[offset] = (byte) type;
        ByteUtil.writeNumber(length, data, offset + 1, 3);
        while (true) {
            try {
                this.writer.write(22, data, offset, length + 4, flush ? 2 : 0);
                return 0;
            } catch (InterruptedIOException e) {
                // The write timed out; try again.
            } catch (IOException e) {
                if (this.error == null) {
                    this.error = e;
                }
                return -1;
            }
        }
    }

    /**
     * The ChangeCipherSpec has to be written before `writer.initKeys`. Then it goes out under the
     * old keys and the Finished after it under the new ones.
     */
    final int sendFinished(boolean addToHash) {
        if (this.options.debug) {
            System.out.println(decodeString(""));
        }
        this.controlBuffer[0] = 1;
        try {
            this.writer.write(20, this.controlBuffer, 0, 1, 2);
        } catch (Exception e) {
            if (this.error == null) {
                this.error = e;
            }
            return -1;
        }
        this.writer.initKeys(this.macSecrets[this.side], this.keys[this.side], this.ivs[this.side]);
        if (this.options.debug) {
            System.out.println(decodeString(""));
        }
        // Both builders leave 4 bytes at the front for the header. TLS sends 12 bytes of verify
        // data and SSLv3 sends the 36-byte MD5 + SHA-1 hash.
        byte[] message = this.version == 769
                ? this.prf(this.session.masterSecret, this.side, null, null, 12, 4)
                : this.handshakeHash(SENDER_LABELS[this.side], null, 4, true);
        if (this.sendHandshakeRecord(20, message, 0, this.version == 769 ? 12 : 36, true) != 0) {
            return -1;
        }
        // When this side sends its Finished first, the message is added to the hash so the peer's
        // Finished can be checked against it.
        if (addToHash) {
            this.appendToBuffer(message, 0, message.length);
        }
        this.finishedSent = true;
        return 0;
    }

    /**
     * Clears randoms, key material, the hash buffer and the digest states once a handshake ends.
     * The next handshake then starts with nothing left over.
     */
    final void clearHandshake() {
        this.randoms[0] = null;
        this.macSecrets[0] = null;
        this.keys[0] = null;
        this.ivs[0] = null;
        this.randoms[1] = null;
        this.macSecrets[1] = null;
        this.keys[1] = null;
        this.ivs[1] = null;
        this.buffer = null;
        this.bufferLength = 0;
        this.bufferOffset = 0;
        this.handshakeMd5 = null;
        this.handshakeSha = null;
        this.innerDigest = null;
        this.outerDigest = null;
        this.finishedSent = false;
    }

    final void initLocalRandom() {
        // The first 4 bytes hold the current time in whole seconds and the other 28 are random.
        ByteUtil.putInt((int) (System.currentTimeMillis() / 1000L), this.randoms[this.side] = new byte[32], 0);
        ByteUtil.fillRandom(this.randoms[this.side], 4, 28);
        if (this.options.debug) {
            ByteUtil.dump(decodeString(""), this.randoms[this.side], 0, 32);
        }
    }

    /**
     * Longer input keeps only its last 32 bytes. Shorter input is right-aligned with zeros in
     * front; for example, 16 bytes fill positions 16 to 31.
     */
    final void setPeerRandom(byte[] data, int offset, int length) {
        if (length > 32) {
            offset += length - 32;
            length = 32;
        }
        System.arraycopy(data, offset, this.randoms[this.side ^ 1] = new byte[32], 32 - length, length);
    }

    /**
     * First, under this object's lock, sends close_notify (or a fatal alert during a handshake),
     * marks the state closing and closes the writer. Then, under the reader's lock and then this
     * one, it waits for the peer's close on resumable connections. Calling it on a closed
     * connection only marks a clean close with -1.
     */
    void shutdown() throws IOException {
        boolean graceful = true;
        synchronized (this) {
            if (this.options.debug) {
                System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
            }
            if (this.state == STATE_OPEN) {
                this.sendAlert(1, 0);
            } else if (this.state == STATE_HANDSHAKE) {
                graceful = false;
                this.sendAlert(2, 0);
            } else if (this.state == STATE_CLOSED) {
                if (this.closeReason == 0 && this.error == null) {
                    this.closeReason = -1;
                }
                return;
            }
            if (this.state != STATE_CLOSING) {
                this.state = STATE_CLOSING;
                if (!this.blocking) {
                    this.notifyAll();
                }
                // While `nonBlocking` is true the reader does not block, so a thread reading at
                // that moment can let go of the reader's monitor, which the second phase needs.
                this.reader.nonBlocking = true;
                if (this.options.debug) {
                    System.out.println(new StringBuffer(decodeString("")).append(this).append("").toString());
                }
                this.writer.closeWriter();
            }
        }
        synchronized (this.reader) {
            synchronized (this) {
                this.reader.nonBlocking = false;
                // Wait for the peer's close before the socket may be reused.
                while (this.state == STATE_CLOSING && this.resumable && this.closeReason == 0) {
                    try {
                        if (!this.blocking) {
                            // Non-blocking mode waits 3 seconds at a time for `terminate` to
                            // notify. Blocking mode reads records itself with a 3-second socket
                            // timeout.
                            this.wait(3000L);
                            continue;
                        }
                        this.socket.setSoTimeout(3000);
                        // Result -2 means the peer's close_notify arrived, so `closeReason` goes
                        // back to 0. Any other non-zero result ends the wait with that value kept.
                        if ((this.closeReason = this.reader.readRecord(3000)) != -2) {
                            continue;
                        }
                        this.closeReason = 0;
                    } catch (InterruptedException e) {}
                    break;
                }
                this.reader.close();
                if (this.state != STATE_CLOSED) {
                    this.terminate(graceful);
                }
                // A non-zero `closeReason` shows the peer's close did not arrive cleanly, and this
                // is reported as an IOException.
                if (this.closeReason != 0) {
                    throw new IOException();
                }
                this.closeReason = -1;
            }
        }
    }

    /**
     * Both stream getters fail once the connection is closed. Otherwise they hand out the record
     * layer's stream.
     */
    synchronized RecordOutputStream getOutputStream() throws IOException {
        if (this.state == STATE_CLOSED) {
            throw new IOException();
        }
        return this.writer.getWriter();
    }

    synchronized RecordInputStream getInputStream() throws IOException {
        if (this.state == STATE_CLOSED) {
            throw new IOException();
        }
        return this.reader.getReader();
    }

    /**
     * Alert descriptions are looked up one below their value in `SslException.alertNames`.
     * Description 0 and unknown values get their own texts.
     */
    static final void logAlert(int level, int description) {
        System.out.println(new StringBuffer(level == 2 ? decodeString("") : decodeString(""))
                .append(--description < SslException.alertNames.length && description >= 0 && SslException.alertNames[description] != null
                        ? SslException.alertNames[description]
                        : description == -1 ? decodeString("") : decodeString(""))
                .toString());
    }

    /**
     * Reasons -2 and -1 have fixed texts. Any other value indexes `alertNames` at reason - 1, so
     * it must be a known alert number.
     */
    static final void logError(int reason) {
        String text;
        if (reason == -2) {
            text = decodeString("");
        } else if (reason == -1) {
            text = decodeString("");
        } else {
            text = SslException.alertNames[reason - 1];
        }
        System.out.println(new StringBuffer(decodeString("")).append(text).toString());
    }

    /**
     * Sends data in the older record format, repeating the write after each timeout. It returns -1
     * and records the first error when the write fails.
     */
    final int sendV2Record(byte[] data, int offset, int length, boolean flush) {
        while (true) {
            try {
                this.writer.writeFragments(data, offset, length, flush ? 2 : 0);
                return 0;
            } catch (InterruptedIOException e) {
                // The write timed out; try again.
            } catch (IOException e) {
                if (this.error == null) {
                    this.error = e;
                }
                return -1;
            }
        }
    }

    /**
     * Builds a 5-byte error message with the 2-byte code at offset 3. The code maps back to an
     * alert as code / 2 + 40 for the error record and the log.
     */
    final int sendV2Error(int level, int code) {
        if (this.options.debug) {
            System.out.println(decodeString(""));
            logAlert(level, code / 2 + 40);
        }
        if (level == 2 && !(this.error instanceof SslException)) {
            this.error = new SslException(1, code / 2 + 40, this.error);
        }
        byte[] message = new byte[5];
        ByteUtil.writeShort(code, message, 3);
        try {
            this.writer.writeFragments(message, 0, 5, 2);
        } catch (Exception e) {
            if (this.error == null) {
                this.error = e;
            }
            return -1;
        }
        if (level == 2) {
            return -1;
        }
        return 0;
    }

    /**
     * Builds the Certificate message inside the hash buffer, so it is hashed without a second
     * copy. It walks the local certificate and its `issuer` links, writing each encoding after its
     * 3-byte length. Any throwable makes it return -1.
     */
    final int sendCertificates() {
        if (this.options.debug) {
            System.out.println(decodeString(""));
        }
        Certificate2 cert = this.session.localCertificate;
        try {
            int listLength;
            // Reserves 4 bytes for the handshake header, 3 for the list length, then the chain.
            // The loop stops when `position` reaches `end`, so `computeChainLength` has to count
            // each entry's 3-byte length as well.
            int start = this.appendToBuffer(null, 0, 7 + (listLength = cert.computeChainLength()));
            int position = start + 4;
            byte[] out;
            ByteUtil.writeNumber(listLength, out = this.buffer, position, 3);
            position += 3;
            int end = position + listLength;
            int length;
            do {
                ByteUtil.writeNumber(length = cert.encoded.length, out, position, 3);
                System.arraycopy(cert.encoded, 0, out, position + 3, length);
                cert = cert.issuer;
            } while ((position += 3 + length) < end);
            // The body length given is the list plus its 3-byte length. `sendHandshakeRecord`
            // fills in the 4 header bytes at `start`.
            return this.sendHandshakeRecord(11, out, start, listLength + 3, false);
        } catch (Throwable e) {
            return -1;
        }
    }

    // Strings are stored XOR-masked with a five-byte key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        for (; index < length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars);
    }
}

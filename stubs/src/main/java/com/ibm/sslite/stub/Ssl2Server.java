/*
 * Plays the server half of one SSL 2.0 connection for tests. The constructor binds a loopback port
 * and starts a daemon thread that accepts one client, runs handshake and then echoes records until
 * the stream ends. read and write count every record, clear or not, and switch to RC4 with an MD5
 * MAC once handshake has set the ciphers and secrets.
 */
package com.ibm.sslite.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an SSL 2.0 server, for tests: no SSL 2.0 server can be had on
 * this machine. It takes one connection on loopback and does the server side of
 * the SSL 2.0 handshake (1995 draft) with RSA key exchange and the cipher kinds
 * RC4_128_WITH_MD5 and RC4_128_EXPORT40_WITH_MD5, no client certificate and no
 * session resumption, through the JDK's RSA, MD5 and RC4. It then echoes every
 * record it reads until the client goes away. Any fault it finds in what the
 * client sends ends the connection.
 */
public class Ssl2Server implements Runnable {

    private static final int RC4_128 = 0x010080, RC4_EXPORT40 = 0x020080;

    /** The session id sent in SERVER-FINISHED. */
    public final byte[] sessionId = new byte[16];

    private final ServerSocket listener;
    private final byte[] certificate;
    private final PrivateKey key;
    private final boolean wrongChallenge;
    private DataInputStream in;
    private OutputStream out;
    private Cipher readCipher, writeCipher;
    private byte[] readSecret, writeSecret;
    private int readSequence, writeSequence;

    /**
     * Listens with the DER certificate and its RSA key; with wrongChallenge the
     * SERVER-VERIFY carries a challenge that is not the client's.
     */
    public Ssl2Server(byte[] certificate, PrivateKey key, boolean wrongChallenge) throws IOException {
        this.certificate = certificate;
        this.key = key;
        this.wrongChallenge = wrongChallenge;
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        listener.setSoTimeout(20000);
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void run() {
        try (ServerSocket l = listener; Socket socket = l.accept()) {
            socket.setSoTimeout(20000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            handshake();
            for (byte[] data; (data = read()) != null;) {
                write(data);
            }
        } catch (IOException | GeneralSecurityException e) {
            // the connection ends
        }
    }

    private void handshake() throws IOException, GeneralSecurityException {
        byte[] hello = read();
        check(hello != null && hello[0] == 1 && hello.length >= 9);
        int specs = number(hello, 3, 2), idLength = number(hello, 5, 2), challengeAt = 9 + specs + idLength;
        byte[] challenge = Arrays.copyOfRange(hello, challengeAt, challengeAt + number(hello, 7, 2));
        ByteArrayOutputStream kinds = new ByteArrayOutputStream();
        for (int at = 9; at < 9 + specs; at += 3) {
            int kind = number(hello, at, 3);
            if (kind == RC4_128 || kind == RC4_EXPORT40) {
                kinds.write(hello, at, 3);
            }
        }
        byte[] connectionId = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(connectionId);
        random.nextBytes(sessionId);
        // SERVER-HELLO: no session hit, an X.509 certificate, version 2
        ByteArrayOutputStream serverHello = new ByteArrayOutputStream();
        serverHello.write(new byte[] { 4, 0, 1, 0, 2 });
        for (int length : new int[] { certificate.length, kinds.size(), connectionId.length }) {
            serverHello.write(new byte[] { (byte) (length >> 8), (byte) length });
        }
        serverHello.write(certificate);
        kinds.writeTo(serverHello);
        serverHello.write(connectionId);
        write(serverHello.toByteArray());

        byte[] masterKey = read();
        check(masterKey != null && masterKey[0] == 2);
        int kind = number(masterKey, 1, 3), clear = number(masterKey, 4, 2), secret = number(masterKey, 6, 2);
        check((kind == RC4_128 && clear == 0 || kind == RC4_EXPORT40 && clear == 11)
                && number(masterKey, 8, 2) == 0 && masterKey.length == 10 + clear + secret);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream master = new ByteArrayOutputStream();
        master.write(masterKey, 10, clear);
        master.write(rsa.doFinal(masterKey, 10 + clear, secret));
        check(master.size() == 16);
        // KEY-MATERIAL-0 is the client's read key, KEY-MATERIAL-1 its write key
        readSecret = md5(master.toByteArray(), new byte[] { '1' }, challenge, connectionId);
        writeSecret = md5(master.toByteArray(), new byte[] { '0' }, challenge, connectionId);
        readCipher = Cipher.getInstance("RC4");
        readCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(readSecret, "RC4"));
        writeCipher = Cipher.getInstance("RC4");
        writeCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(writeSecret, "RC4"));

        if (wrongChallenge) {
            challenge[0] ^= 1;
        }
        write(concat(5, challenge));
        byte[] finished = read();
        check(Arrays.equals(finished, concat(3, connectionId)));
        write(concat(6, sessionId));
    }

    private static byte[] md5(byte[]... parts) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) {
            md5.update(part);
        }
        return md5.digest();
    }

    /** Reads one record with a two-byte header; null at the end of the stream. */
    private byte[] read() throws IOException, GeneralSecurityException {
        int header = in.read();
        if (header < 0) {
            return null;
        }
        // Only two-byte headers are taken: a record with a three-byte header, which SSL 2.0 allows
        // for padded records, fails this check and ends the connection.
        check((header & 0x80) != 0);
        byte[] record = new byte[(header & 0x7f) << 8 | in.readUnsignedByte()];
        in.readFully(record);
        int sequence = readSequence++;
        if (readCipher == null) {
            return record;
        }
        record = readCipher.update(record);
        byte[] data = Arrays.copyOfRange(record, 16, record.length);
        check(MessageDigest.isEqual(Arrays.copyOf(record, 16), mac(readSecret, data, sequence)));
        return data;
    }

    private void write(byte[] data) throws IOException, GeneralSecurityException {
        int sequence = writeSequence++;
        if (writeCipher != null) {
            byte[] record = Arrays.copyOf(mac(writeSecret, data, sequence), 16 + data.length);
            System.arraycopy(data, 0, record, 16, data.length);
            data = writeCipher.update(record);
        }
        out.write(new byte[] { (byte) (0x80 | data.length >> 8), (byte) data.length });
        out.write(data);
        out.flush();
    }

    private static byte[] mac(byte[] secret, byte[] data, int sequence) throws GeneralSecurityException {
        return md5(secret, data, new byte[] { (byte) (sequence >> 24), (byte) (sequence >> 16),
                (byte) (sequence >> 8), (byte) sequence });
    }

    private static byte[] concat(int type, byte[] data) {
        byte[] message = new byte[1 + data.length];
        message[0] = (byte) type;
        System.arraycopy(data, 0, message, 1, data.length);
        return message;
    }

    private static int number(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    private static void check(boolean good) throws IOException {
        if (!good) {
            throw new IOException("SSL 2.0 protocol fault");
        }
    }
}

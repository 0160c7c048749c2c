package com.ibm.sslite;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The options a connection is made with: the protocols and cipher suites it
 * may use, its keys and trusted authorities, its session cache and the hooks
 * through which an application takes part in a handshake.
 */
public class CipherSuites {

    /**
     * The cipher suites this engine implements, by their standard names.
     */
    static final short[] SUPPORTED = { 5, 4, 10, 9, 0x64, 0x62, 3, 6, 8, 0x66, 22, 19, 21, 18,
            0x65, 0x63, 20, 17, 27, 24, 26, 25, 23, 2, 1 };

    static final String[] SUPPORTED_NAMES = { "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5",
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA",
            "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA", "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA",
            "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
            "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_WITH_RC4_128_SHA",
            "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
            "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA",
            "SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA", "SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA",
            "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", "SSL_DH_anon_WITH_RC4_128_MD5",
            "SSL_DH_anon_WITH_DES_CBC_SHA", "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_WITH_NULL_SHA", "SSL_RSA_WITH_NULL_MD5" };

    /**
     * The suites offered or accepted, in order of preference: all but the
     * anonymous and the null ones.
     */
    public short[] cipherSuites = new short[18];

    /**
     * The cache of sessions that may be resumed.
     */
    public Vector sessionCache = new Vector();

    /**
     * [0] re-handshake interval in milliseconds (0: never), [1] lifetime of a
     * cached session in milliseconds, [2] how long a handshake may take in
     * milliseconds (0: no limit).
     */
    public int[] timeouts = { 0, 24 * 3600 * 1000, 0 };

    /**
     * Protocol switches: SSL 2.0 (and the SSL 2.0 compatible hello), SSL 3.0, TLS 1.0.
     */
    public boolean tls20Enabled;
    public boolean ssl30Enabled = true;
    public boolean ssl31Enabled = true;

    /**
     * A server asks the client for a certificate.
     */
    public boolean clientAuthEnabled;

    /**
     * A server may answer a client hello of a lower version with that version.
     */
    public boolean allowDowngrade = true;

    /**
     * A server passes a peer that does not speak SSL through as plain data.
     */
    public boolean fallback;

    /**
     * Reads are served by a reader thread rather than on the caller's thread.
     */
    public boolean verifyPeer;

    public boolean debug;
    public int debugLevel;
    public boolean logging;

    /**
     * The trusted authorities and the local key entries.
     */
    public Certificate2[] authorities = new Certificate2[0];
    public int authorityCount;
    Vector keys = new Vector();

    public CipherSuites() {
        System.arraycopy(SUPPORTED, 0, cipherSuites, 0, cipherSuites.length);
    }

    /**
     * Returns the standard name of a cipher suite.
     */
    public static String suiteName(short suite) {
        for (int i = 0; i < SUPPORTED.length; i++) {
            if (SUPPORTED[i] == suite) {
                return SUPPORTED_NAMES[i];
            }
        }
        return "0x" + Integer.toHexString(suite & 0xffff);
    }

    /**
     * Returns the names of all the cipher suites this engine implements.
     */
    public String[] getSupportedNames() {
        return SUPPORTED_NAMES.clone();
    }

    /**
     * Enables the protocols named (SSLv2, SSLv3, TLSv1, separated by spaces)
     * and disables the others.
     */
    public void enableProtocols(String names) throws CertificateException2 {
        boolean v2 = false, v3 = false, v31 = false;
        StringTokenizer tokens = new StringTokenizer(names);
        if (!tokens.hasMoreTokens()) {
            throw new CertificateException2(1);
        }
        while (tokens.hasMoreTokens()) {
            String name = tokens.nextToken();
            if (name.equals("SSLv2") || name.equals("SSLv2Hello")) {
                v2 = true;
            } else if (name.equals("SSLv3")) {
                v3 = true;
            } else if (name.equals("TLSv1")) {
                v31 = true;
            } else {
                throw new CertificateException2(1);
            }
        }
        tls20Enabled = v2;
        ssl30Enabled = v3;
        ssl31Enabled = v31;
    }

    /**
     * The highest enabled protocol version: 769 TLS 1.0, 768 SSL 3.0, 512 SSL 2.0, 0 none.
     */
    int maxVersion() {
        return ssl31Enabled ? 769 : ssl30Enabled ? 768 : tls20Enabled ? 512 : 0;
    }

    /**
     * Hands in a key entry or trusted authority (a Certificate2) or a key source.
     */
    public synchronized void addManager(Object manager) {
        if (manager instanceof Certificate2 && ((Certificate2) manager).status < Certificate2.TYPE_PAIR) {
            Certificate2[] grown = new Certificate2[authorityCount + 1];
            System.arraycopy(authorities, 0, grown, 0, authorityCount);
            grown[authorityCount++] = (Certificate2) manager;
            authorities = grown;
        } else if (manager instanceof Certificate2 || manager instanceof PublicKeyInfo) {
            keys.addElement(manager);
        } else {
            throw new CertificateException2(1);
        }
    }

    /**
     * Returns the local key entry to use for a key type (1 RSA, 0 DSA), or null.
     */
    protected Certificate2 findCertificate(Object correlator, byte[] names, int offset, int length,
            int keyType, boolean exportable) {
        for (int i = 0; i < keys.size(); i++) {
            Object key = keys.elementAt(i);
            String name = key instanceof KeyProvider ? ((KeyProvider) key).resolveSubject(null, true) : null;
            if (name != null) {
                Certificate2 engine = new PrivateKeyEngine(((KeyProvider) key).loadCertificate(name), null, null);
                engine.publicKey = (KeyProvider) key;
                key = engine;
            }
            if (key instanceof Certificate2 && ((Certificate2) key).keyType == keyType) {
                return (Certificate2) key;
            }
        }
        return null;
    }

    /**
     * Checks a peer's chain: every certificate is valid now, and the chain
     * ends at a trusted authority.
     */
    protected boolean verifyPeerChain(Object correlator, Certificate2 chain) {
        Certificate2 top = chain;
        while (true) {
            top.checkValidity(true);
            if (top.issuer == null || top.issuer == top) {
                break;
            }
            top = top.issuer;
        }
        for (int i = 0; i < authorityCount; i++) {
            if (authorities[i].linkIssuer(chain, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the certificate an SSL 2.0 server sends.
     */
    protected boolean verifyCertChain(Object correlator, Certificate2 chain) {
        return verifyPeerChain(correlator, chain);
    }

    /**
     * Called when a certificate in a peer's chain is not signed by the next:
     * tells whether the handshake may go on.
     */
    protected boolean verifyChainAndNext(Object correlator, Certificate2 child, Certificate2 parent,
            CertificateException2 issue) {
        return false;
    }

    /**
     * Tells whether a server goes on when the client sends no certificate.
     */
    protected boolean shouldRequestCert(Object correlator) {
        return false;
    }

    /**
     * Tells whether a client takes a suite with no server certificate.
     */
    protected boolean allowsAnonymous(Object correlator) {
        return false;
    }

    /**
     * Tells whether a peer that does not speak SSL is passed through.
     */
    protected boolean allowsFallback(Object correlator) {
        return true;
    }

    /**
     * Called with the time the peer's hello carries.
     */
    protected void checkServerTime(Object correlator, long time) {
    }

    /**
     * Called when a session has been chosen for a handshake.
     */
    protected boolean acceptSession(Object correlator, Session session) {
        return true;
    }

    /**
     * Called when a handshake has finished.
     */
    protected boolean handleSessionMessage(Object correlator, Session session, byte[] masterSecret) {
        return true;
    }
}

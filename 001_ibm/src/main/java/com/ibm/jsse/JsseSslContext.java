/*
 * Connects an SSL engine base class to standard JSSE key and trust managers, and holds the
 * client-authentication and protocol settings. The engine calls the handshake callbacks with an
 * opaque session state. Each callback casts it to HandshakeState, whose clientMode flag picks
 * server-side or client-side trust checks. acceptSession stores an auth type derived from the
 * negotiated cipher suite in a field shared by the whole context, and the verify callbacks later
 * pass that field to the trust managers. init registers every supplied manager with the base class
 * through addManager. applyMode sets three protocol flags, and getDefault lazily builds one shared
 * instance from the platform's default factories.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.Certificate2;
import com.ibm.sslite.CertificateException2;
import com.ibm.sslite.CipherSuites;
import com.ibm.sslite.Session;

/**
 * Internal SSL context: holds the key and trust managers, the client
 * authentication mode and the enabled protocol modes.
 */

final class JsseSslContext extends CipherSuites
{

    /**
     * Null until the first getDefault call, which builds it under the class lock; every later call
     * returns the same object.
     */
    private static JsseSslContext defaultInstance;

    /**
     * Debug switch.
     */
    private static boolean debugEnabled = false;

    /**
     * Runs once at class load. The property is read through a privileged action, so the read does
     * not depend on the permissions of whatever code first touches the class.
     */
    static
    {
        String debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());
        if (debugProperty != null)
        {
            // Only a case-insensitive match with the decoded constant turns debugging on; any
            // other value, or no property, leaves it false.
            debugEnabled = debugProperty.equalsIgnoreCase(decode(""));
        }
    }

    /**
     * The constructors set this role configuration to role 0 and serverRole to role 1.
     */
    RoleConfig clientRole;

    RoleConfig serverRole;

    /**
     * Stored exactly as passed to init. verifyCertChain also checks it for null when deciding
     * whether to fall back to the default context.
     */
    javax.net.ssl.KeyManager[] keyManagers;

    /**
     * Scanned in array order by the verify callbacks; the first manager that accepts a chain
     * decides the result.
     */
    javax.net.ssl.TrustManager[] trustManagers;

    SecureRandom secureRandom;

    /**
     * Maps the negotiated cipher suite to an auth type, stores it in the shared authType field,
     * then returns the accepted flag that the HandshakeState already holds.
     */
    protected boolean acceptSession(Object sessionState, Session session)
    {
        if (debug)
        {
            System.out.println(decode("") + sessionState
                    + "");
        }
        // Must happen before the verify callbacks run, because they pass authType to the trust
        // managers; each call overwrites the value left by the previous session.
        authType = mapCipherSuite(session.getCipherSuite());
        HandshakeState state = (HandshakeState) sessionState;

        return state.accepted;
    }

    /**
     * Leaves the decision to HandshakeState.checkSession and returns its answer unchanged.
     */
    protected boolean handleSessionMessage(Object sessionState,
            Session session, byte[] masterSecret)
    {
        if (debug)
            System.out.println(decode("") + sessionState + "");

        HandshakeState state = (HandshakeState) sessionState;
        return state.checkSession(session);
    }

    protected boolean shouldRequestCert(Object sessionState)
    {
        if (debug)
            System.out.println(decode("") + sessionState
                    + "");
        HandshakeState state = (HandshakeState) sessionState;
        // On the client side this method only logs and never asks for a certificate.
        if (state.clientMode)
        {
            if (debug)
                System.out
                        .println(decode(""));
        }
        else
        // acting as a server
        {
            // A server asks for a client certificate only when clientAuthMode is 1, the value
            // setWantClientAuth(true) stores; every other mode falls through to false.
            if (clientAuthMode == 1)
                return true;
        }
        return false;
    }

    /**
     * Builds the peer chain, then offers it to each trust manager in turn. A CertificateException
     * is swallowed so the next manager still gets a chance. The method returns true on the first
     * manager that accepts, and false when none accepts or when trustManagers is null or empty.
     */
    protected boolean verifyPeerChain(Object sessionState, Certificate2 cert)
    {
        if (debug)
            System.out.println(decode("") + sessionState
                    + "");

        // May be null when cert is null; the value is passed to the trust managers as is.
        X509Certificate[] x509_chain = toX509Array(cert);
        HandshakeState state = (HandshakeState) sessionState;

        // acting as a client
        if (state.clientMode)
        {
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); ++i)
            {
                // The wrapper test comes before the X509TrustManager test, so an object that
                // matches both is handled by the wrapper branch.
                if (trustManagers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper) trustManagers[i]).checkServerTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
            }
        }
        // acting as a server
        else
        {
            // Server side: the chain came from a client, so checkClientTrusted is used instead of
            // checkServerTrusted.
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); ++i)
            {
                if (trustManagers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper) trustManagers[i]).checkClientTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same acceptance loop as verifyPeerChain, except that when neither key nor trust managers
     * were ever supplied it borrows the trust managers of the default context.
     */
    protected boolean verifyCertChain(Object sessionState, Certificate2 cert)
    {
        if (debug)
        {
            System.out.println(decode("") + sessionState
                    + "");
        }

        TrustManager[] managers = trustManagers;

        // no managers configured: use the platform's default trust managers
        if ((keyManagers == null) && (managers == null))
        {
            // Can throw a RuntimeException if the default context cannot be built.
            managers = getDefault().trustManagers;
        }

        X509Certificate[] x509_chain = toX509Array(cert);
        HandshakeState state = (HandshakeState) sessionState;

        // acting as a client
        if (state.clientMode)
        {
            for (int i = 0; (managers != null) && (i < managers.length); ++i)
            {
                if (managers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper) managers[i]).checkServerTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
                else if (managers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) managers[i]).checkServerTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
            }
        }
        // acting as a server
        else
        {
            for (int i = 0; (managers != null) && (i < managers.length); ++i)
            {
                if (managers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper) managers[i]).checkClientTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
                else if (managers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) managers[i]).checkClientTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the chain only from directChild and its issuer links, and uses this context's
     * trustManagers with no fallback to the default context.
     */
    protected boolean verifyChainAndNext(Object sessionState,
            Certificate2 directChild, Certificate2 parent,
            CertificateException2 issue)
    {
        if (debug)
        {
            System.out.println(decode("") + sessionState
                    + "");
        }

        X509Certificate[] x509_chain = toX509Array(directChild);
        HandshakeState state = (HandshakeState) sessionState;

        // acting as a client
        if (state.clientMode)
        {
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); ++i)
            {
                if (trustManagers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper) trustManagers[i]).checkServerTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
            }
        }
        // acting as a server
        else
        {
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); ++i)
            {
                if (trustManagers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper) trustManagers[i]).checkClientTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
                else if (trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(
                                x509_chain, authType);
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        // NOP
                    }
                }
            }
        }
        return false;
    }

    /**
     * XORs each char with a key picked by its position mod 5, so applying it twice gives back the
     * input. For example, the char at index 7 uses case 7 % 5 = 2, key 125.
     */
    private static String decode(String encoded)
    {
        char[] x = encoded.toCharArray();
        int length = x.length;
        int i = 0;
        // XOR each char with a rotating five-value key
        while (i < length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 108;
                    break;
            }
            x[i] ^= key;
            i++;
        }
        return new String(x);
    }

    /**
     * Works in two passes. The first counts the links by following resolveIssuer. The second walks
     * again from the start and decodes each link's encoded form through a CertificateFactory. Any
     * exception is caught and printed only when debugging is on.
     */
    private java.security.cert.X509Certificate[] toX509Array(Certificate2 cert)
    {
        java.security.cert.X509Certificate[] result = null;

        if (cert != null)
        {
            int length = 1;
            Certificate2 nextLink, link = cert;
            // Stops when there is no issuer or when a link resolves to itself. Example: leaf to
            // intermediate to root, where root resolves to itself, counts 1, then 2, then 3, and
            // stops with length 3.
            while (((nextLink = link.resolveIssuer()) != null) && (link != nextLink))
            {
                length += 1;
                link = nextLink;
            }
            result = new java.security.cert.X509Certificate[length];
            try
            {
                java.security.cert.CertificateFactory instance = CertificateFactory
                        .getInstance(decode(""));
                for (int i = 0; i < length; ++i)
                {
                    java.security.cert.Certificate java_cert = instance
                            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
                    result[i] = (java.security.cert.X509Certificate) java_cert;
                    // The second walk assumes resolveIssuer yields the same links as the counting
                    // pass, so that exactly length entries are filled.
                    cert = cert.resolveIssuer();
                }
            }
            catch (Exception e)
            {
                if (debug)
                    e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same two-pass walk, but the result uses the javax.security.cert types. Being static, it
     * reads debugEnabled rather than the per-instance debug flag.
     */
    final static javax.security.cert.X509Certificate[] toX509Chain(Certificate2 cert)
    {
        javax.security.cert.X509Certificate[] x509_chain = null;

        if (cert != null)
        {
            int length = 1;
            Certificate2 nextLink, link = cert;

            while (((nextLink = link.resolveIssuer()) != null) && (link != nextLink))
            {
                length += 1;
                link = nextLink;
            }

            x509_chain = new javax.security.cert.X509Certificate[length];

            try
            {
                for (int i = 0; i < length; ++i)
                {
                    x509_chain[i] = javax.security.cert.X509Certificate.getInstance(cert
                            .getEncoded());
                    cert = cert.resolveIssuer();
                }
            }
            catch (javax.security.cert.CertificateException e)
            {
                if (debugEnabled)
                    e.printStackTrace();
                // If any link fails to decode, the whole chain is dropped and null is returned.
                x509_chain = null;
            }
        }

        return x509_chain;
    }

    /**
     * Same walk as toX509Array. result is assigned only after every link has decoded, so a
     * CertificateException makes the method return null.
     */
    final static java.security.cert.Certificate[] toCertChain(Certificate2 cert)
    {
        java.security.cert.Certificate[] result = null;
        if (cert != null)
        {
            int length = 1;
            Certificate2 nextLink, link = cert;
            while (((nextLink = link.resolveIssuer()) != null) && (link != nextLink))
            {
                length += 1;
                link = nextLink;
            }
            java.security.cert.X509Certificate[] x509_chain = new java.security.cert.X509Certificate[length];
            try
            {
                java.security.cert.CertificateFactory instance = java.security.cert.CertificateFactory
                        .getInstance(decode(""));
                for (int i = 0; i < length; ++i)
                {
                    java.security.cert.Certificate java_cert = instance
                            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
                    x509_chain[i] = (java.security.cert.X509Certificate) java_cert;
                    cert = cert.resolveIssuer();
                }
                result = x509_chain;
            }
            catch (java.security.cert.CertificateException e)
            {
                if (debugEnabled)
                    e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Synchronized, so only one default instance is ever stored. The trust factory initialised
     * with a null KeyStore uses the platform's default trust source.
     */
    static synchronized JsseSslContext getDefault()
    {
        if (defaultInstance != null)
        {
            return defaultInstance;
        }
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            kmf.init(null, null);
            JsseSslContext instance = new JsseSslContext();
            KeyManager[] kms = kmf.getKeyManagers();
            TrustManager[] tms = tmf.getTrustManagers();
            instance.init(kms, tms, null);
            // Assigned only after init succeeds. On failure the field stays null, so the next call
            // tries again.
            defaultInstance = instance;
        }
        catch (Exception e)
        {
            // Any factory or init failure reaches the caller as an unchecked RuntimeException that
            // carries the cause's message.
            throw new RuntimeException(decode("") + e.getMessage());
        }
        return defaultInstance;
    }

    /**
     * 0 means none, 1 means want and 2 means need, as set by the client-auth setters.
     */
    private byte clientAuthMode;

    /**
     * These mode values are final ints with constant initialisers, which makes them compile-time
     * constants; the case labels in applyMode need that to compile.
     */
    private final int modeDefault = 0;

    private final int modeSsl20 = 20;

    private final int modeSsl30 = 30;

    private final int modeSsl31 = 31;

    private final int modeTls10 = 10;

    /**
     * Parallel to modeNames by index: setCipherSuites reads the entry at the same index as the
     * matched name.
     */
    private final int[] modeValues = {};

    /**
     * The only names setCipherSuites accepts; any other name is rejected.
     */
    private final String[] modeNames = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),

    };

    /**
     * Written only by acceptSession and read by every verify callback.
     */
    private String authType;

    JsseSslContext()
    {
        // Starts with no client authentication. The debug flag is copied from the class-wide
        // switch into the base field, and the default mode turns on tls20Enabled and ssl30Enabled.
        clientAuthMode = 0;
        clientRole = new RoleConfig();
        clientRole.setRole(0);
        serverRole = new RoleConfig();
        serverRole.setRole(1);
        debug = debugEnabled;
        applyMode(modeDefault);
    }

    JsseSslContext(int mode)
    {
        clientAuthMode = 0;
        clientRole = new RoleConfig();
        clientRole.setRole(0);
        serverRole = new RoleConfig();
        serverRole.setRole(1);
        debug = debugEnabled;
        // A mode value that applyMode does not recognise leaves the base class's protocol flags at
        // whatever they start as.
        applyMode(mode);
    }

    /**
     * @param enabledProtocols
     *            names joined by spaces and passed to the base class
     */
    final void setProtocols(String[] enabledProtocols)
    {
        // Joins the non-null names, each followed by a space; for example {"A", null, "B"} gives
        // "A B ". A null array throws NullPointerException, and a rejection from the base class
        // becomes an IllegalArgumentException with no message.
        StringBuffer b = new StringBuffer();

        try
        {
            for (int i = 0; i < enabledProtocols.length; ++i)
            {
                if (enabledProtocols[i] != null)
                {
                    b.append(enabledProtocols[i]);
                    b.append(" ");
                }
            }
            enableProtocols(b.toString());
        }
        catch (CertificateException2 e)
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the names supported by a fresh base instance.
     * 
     * @return String[] supported names
     */
    final String[] getSupportedCipherSuites()
    {
        // Uses a fresh base instance, so the result ignores this context's flags.
        return new CipherSuites().getSupportedNames();
    }

    /**
     * Builds the list from the three protocol flags, plus one extra entry when tls20 and ssl30 are
     * both on. Example: the default mode (true, true, false) gives 1 + 1 + 1 = 3 entries, and
     * modeTls10 with all flags on gives 1 + 1 + 2 + 1 = 5. The method returns null if anything
     * throws.
     */
    final synchronized String[] getEnabledCipherSuites()
    {
        Vector v = null;
        String[] s = null;

        try
        {
            v = new Vector();

            if (tls20Enabled)
                v.add(decode(""));
            if (ssl30Enabled)
                v.add(decode(""));
            if (ssl31Enabled)
            {
                v.add(decode(""));
                v.add(decode(""));
                if (tls20Enabled && ssl30Enabled)
                {
                    v.add(decode(""));
                }
            }
            else if (tls20Enabled && ssl30Enabled)
            {
                v.add(decode(""));
            }

            if (debugEnabled)
            {
                System.out.println(decode("") + v.toString());
            }
            s = (String[]) v.toArray(new String[0]);
        }
        catch (Exception e)
        {
            System.out.println(decode(""));
        }
        return s;
    }

    final void setCipherSuites(String[] names) throws IllegalArgumentException
    {
        StringBuffer b = new StringBuffer();
        if (names == null)
            throw new IllegalArgumentException(decode(""));

        // Validates the whole array before changing any state. The inner loop throws, carrying the
        // name, once it reaches the last entry without a match, so a single unknown name rejects
        // the whole call.
        for (int i = 0; i < names.length; ++i)
        {
            for (int j = 0; j < modeNames.length; ++j)
            {
                if (names[i].equals(modeNames[j]))
                {
                    b.append(names[i]);
                    b.append(" ");
                    break;
                }
                else if (j == modeNames.length - 1)
                {
                    throw new IllegalArgumentException(names[i]);
                }
            }
        }

        int mode = modeDefault;
        StringTokenizer st = new StringTokenizer(b.toString());
        // Holds the same lock as getEnabledCipherSuites, so a reader never sees the flags halfway
        // through an update.
        synchronized (this)
        {
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                for (int i = 0; i < modeNames.length; ++i)
                {
                    if (token.equals(modeNames[i]))
                    {
                        mode = modeValues[i];
                    }
                }
                // applyMode runs once per token, and each known mode overwrites all three flags,
                // so the last name in the array decides the final state.
                applyMode(mode);
            }
        }
    }

    /**
     * Need and want share one field, so calling setWantClientAuth(false) after
     * setNeedClientAuth(true) also clears need. The base class's clientAuthEnabled flag mirrors
     * whether any mode is set.
     */
    public void setNeedClientAuth(boolean need)
    {
        clientAuthMode = (byte) ((need) ? 2 : 0);
        clientAuthEnabled = (clientAuthMode != 0);
    }

    public boolean getNeedClientAuth()
    {
        return (clientAuthMode == 2);
    }

    public void setWantClientAuth(boolean want)
    {
        clientAuthMode = (byte) ((want) ? 1 : 0);
        clientAuthEnabled = (clientAuthMode != 0);
    }

    public boolean getWantClientAuth()
    {
        return (clientAuthMode == 1);
    }

    /**
     * Stores both arrays, then registers each non-null manager with the base class. Known wrappers
     * are unwrapped, wrapped types are searched for a delegate, and plain X509 managers are
     * wrapped in an adapter that also receives random. Any other type throws
     * KeyManagementException partway through, after earlier managers have already been added.
     */
    final void init(KeyManager[] kms, TrustManager[] tms, SecureRandom random)
            throws KeyManagementException
    {
        keyManagers = kms;
        trustManagers = tms;

        for (int i = 0; (kms != null) && (i < kms.length); ++i)
        {
            if (kms[i] == null)
                continue;
            if (kms[i] instanceof KeyManagerWrapper)
            {
                addManager(((KeyManagerWrapper) kms[i]).keyManager);
            }
            else if (kms[i] instanceof com.ibm.net.ssl.WrappedKeyManager)
            {
                Object wrapped = ((com.ibm.net.ssl.WrappedKeyManager) kms[i]).getWrapped();
                if (wrapped instanceof com.ibm.net.ssl.KeyManagerDelegate)
                {
                    Object delegate = ((com.ibm.net.ssl.KeyManagerDelegate) wrapped).getDelegate();
                    if (delegate instanceof KeyManagerWrapper)
                    {
                        addManager(((KeyManagerWrapper) delegate).keyManager);
                    }
                    else
                    {
                        // The adapter wraps the outer manager object, not the delegate it holds.
                        addManager(new X509ManagerAdapter((X509KeyManager) kms[i], null, random));
                    }
                }
                else if (wrapped instanceof com.ibm.net.ssl.X509KeyManager)
                {
                    addManager(new X509ManagerAdapter((X509KeyManager) kms[i], null, random));
                }
                else
                {
                    throw new KeyManagementException();
                }
            }
            else if (kms[i] instanceof javax.net.ssl.X509KeyManager)
            {
                addManager(new X509ManagerAdapter((X509KeyManager) kms[i], null, random));
            }
            else
                throw new KeyManagementException();
        }

        // Mirrors the key-manager loop: each trust manager is unwrapped or adapted in the same
        // way, with the adapter's key-manager slot left null.
        for (int i = 0; (tms != null) && (i < tms.length); ++i)
        {
            if (tms[i] == null)
                continue;
            if (tms[i] instanceof TrustManagerWrapper)
            {
                addManager(((TrustManagerWrapper) tms[i]).trustManager);
            }
            else if (tms[i] instanceof com.ibm.net.ssl.WrappedTrustManager)
            {
                Object wrapped = ((com.ibm.net.ssl.WrappedTrustManager) tms[i]).getWrapped();
                if (wrapped instanceof com.ibm.net.ssl.TrustManagerDelegate)
                {
                    Object delegate = ((com.ibm.net.ssl.TrustManagerDelegate) wrapped).getDelegate();
                    if (delegate instanceof TrustManagerWrapper)
                    {
                        addManager(((TrustManagerWrapper) delegate).trustManager);
                    }
                    else
                    {
                        addManager(new X509ManagerAdapter(null, (X509TrustManager) tms[i],
                                random));
                    }
                }
                else if (wrapped instanceof com.ibm.net.ssl.X509TrustManager)
                {
                    addManager(new X509ManagerAdapter(null, (X509TrustManager) tms[i], random));
                }
                else
                    throw new KeyManagementException();
            }
            else if (tms[i] instanceof javax.net.ssl.X509TrustManager)
            {
                addManager(new X509ManagerAdapter(null, (X509TrustManager) tms[i], random));
            }
            else
                throw new KeyManagementException();
        }
    }

    /**
     * @param mode
     *            one of the mode constants; other values change nothing
     */
    private void applyMode(int mode)
    {
        // Each known mode sets all three flags together: default gives tls20 and ssl30, modeTls10
        // gives all three, and each of the others gives exactly one.
        switch (mode)
        {
            case modeDefault:
                tls20Enabled = true;
                ssl30Enabled = true;
                ssl31Enabled = false;
                break;
            case modeTls10:
                tls20Enabled = true;
                ssl30Enabled = true;
                ssl31Enabled = true;
                break;
            case modeSsl20:
                tls20Enabled = true;
                ssl30Enabled = false;
                ssl31Enabled = false;
                break;
            case modeSsl30:
                tls20Enabled = false;
                ssl30Enabled = true;
                ssl31Enabled = false;
                break;
            case modeSsl31:
                tls20Enabled = false;
                ssl30Enabled = false;
                ssl31Enabled = true;
                break;
            // Unknown values change nothing.
            default:
                break;
        }
    }

    /**
     * Maps a cipher suite name to the auth type handed to the trust managers.
     * 
     * @param cipherSuite
     *            the negotiated cipher suite name
     * 
     * @return the auth type
     */

    private String mapCipherSuite(String cipherSuite)
    {
        // The tests run in order and the first substring match wins, so the order matters when a
        // suite name contains more than one of the tested substrings. A name that matches none
        // gets the fallback value and is logged in debug mode.
        String result = "";
        if (cipherSuite.indexOf(decode("")) != -1)
        {
            result = decode("");
        }
        else if (cipherSuite.indexOf(decode("")) != -1)
        {
            result = decode("");
        }
        else if (cipherSuite.indexOf(decode("")) != -1)
        {
            result = decode("");
        }
        else if (cipherSuite.indexOf(decode("")) != -1)
        {
            result = decode("");
        }
        else
        {
            if (debug)
                System.out.println(decode("") + cipherSuite);
            result = decode("");
        }
        return result;
    }

}

package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.*;
import java.security.*;
import java.security.cert.*;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.net.ssl.*;
import com.ibm.sslite.*;

class JsseSslContextTest {

    static Certificate2 entry;

    /** The server's key entry (RSA 512); its chain names a wrong issuer, set by hand, to try the links. */
    @BeforeAll
    static void readKey() throws Exception {
        entry = new Certificate2(read("rsa.der"), read("rsa.key"), null);
        Field f = Certificate2.class.getDeclaredField("issuer");
        f.setAccessible(true);
        f.set(entry, new Certificate2(read("dsa.der"), null));
    }

    static byte[] read(String name) throws IOException {
        try (InputStream in = JsseSslContextTest.class.getResourceAsStream("/certs/" + name)) {
            return in.readAllBytes();
        }
    }

    /** A JSSE manager that records its calls and, when wrapped is not null, stands for another one. */
    static <T> T manager(Class<T> kind, Object wrapped, List<Object[]> asked) {
        Class<?> wrapper = kind == X509KeyManager.class ? WrappedKeyManager.class : WrappedTrustManager.class;
        return kind.cast(Proxy.newProxyInstance(wrapper.getClassLoader(),
                wrapped == null ? new Class<?>[] { kind } : new Class<?>[] { kind, wrapper }, (o, m, a) -> {
                    asked.add(a);
                    return m.getName().equals("getWrapped") ? wrapped : null;
                }));
    }

    @SuppressWarnings("unchecked")
    static Vector<Object> keys(CipherSuites options) throws Exception {
        Field f = CipherSuites.class.getDeclaredField("keys");
        f.setAccessible(true);
        return (Vector<Object>) f.get(options);
    }

    @Test
    void initHandsEveryKindOfManagerToAddManager() throws Exception {
        List<Object[]> none = new ArrayList<>();
        Certificate2 authority = new Certificate2(read("ca.der"), null);
        X509KeyManager km = manager(X509KeyManager.class, null, none);
        X509TrustManager tm = manager(X509TrustManager.class, null, none);
        JsseSslContext c = new JsseSslContext();
        c.init(new KeyManager[] { km, null, manager(X509KeyManager.class, new com.ibm.net.ssl.X509KeyManager() { }, none),
                manager(X509KeyManager.class, (KeyManagerDelegate) () -> new KeyManagerWrapper(entry), none),
                manager(X509KeyManager.class, (KeyManagerDelegate) () -> km, none), new KeyManagerWrapper(entry) },
                new TrustManager[] { tm, manager(X509TrustManager.class, new com.ibm.net.ssl.X509TrustManager() { }, none),
                        manager(X509TrustManager.class, (TrustManagerDelegate) () -> new TrustManagerWrapper(authority), none),
                        manager(X509TrustManager.class, (TrustManagerDelegate) () -> tm, none),
                        new TrustManagerWrapper(authority) }, null);
        Vector<Object> keys = keys(c);
        Class<?> a = X509ManagerAdapter.class, e = Certificate2.class;
        assertEquals(List.of(a, a, e, a, e, a, a, a), keys.stream().map(Object::getClass).toList());
        assertSame(km, ((X509ManagerAdapter) keys.get(0)).keyManager);
        assertSame(tm, ((X509ManagerAdapter) keys.get(5)).trustManager);
        assertArrayEquals(new Certificate2[] { authority, authority }, c.authorities);

        assertThrows(KeyManagementException.class, () -> c.init(new KeyManager[] { new KeyManager() { } }, null, null));
        assertThrows(KeyManagementException.class,
                () -> c.init(new KeyManager[] { manager(X509KeyManager.class, "other", none) }, null, null));
    }

    @Test
    void defaultContextHoldsTheJdkManagers() throws Exception {
        JsseSslContext d = JsseSslContext.getDefault();
        assertSame(d, JsseSslContext.getDefault());
        assertSame(d.keyManagers[0], ((X509ManagerAdapter) keys(d).get(0)).keyManager);
        assertSame(d.trustManagers[0], ((X509ManagerAdapter) keys(d).get(1)).trustManager);
    }

    @Test
    void protocolsAndSuitesUnderHiddenNames() {
        JsseSslContext c = new JsseSslContext();
        // SSL 2.0 and SSL 3.0: an entry for each and one for both, all named by hidden strings
        assertArrayEquals(new String[] { "", "", "" }, c.getEnabledCipherSuites());
        c.setProtocols(new String[] { "TLSv1", null });
        assertTrue(c.ssl31Enabled && !c.ssl30Enabled && !c.tls20Enabled);
        assertArrayEquals(new String[] { "", "" }, c.getEnabledCipherSuites());
        assertThrows(IllegalArgumentException.class, () -> c.setProtocols(new String[] { "TLSv1.3" }));
        // every suite name it knows is hidden (empty): a real name is refused, an empty one changes nothing
        assertEquals("SSL_RSA_WITH_RC4_128_MD5", assertThrows(IllegalArgumentException.class,
                () -> c.setCipherSuites(new String[] { "SSL_RSA_WITH_RC4_128_MD5" })).getMessage());
        assertThrows(IllegalArgumentException.class, () -> c.setCipherSuites(null));
        c.setCipherSuites(new String[] { "" });
        assertTrue(c.ssl31Enabled && !c.ssl30Enabled && !c.tls20Enabled);
    }

    @Test
    void trustManagerWrapperWantsAChainEndingAtItsAuthority() throws Exception {
        X509Certificate rsa = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(read("rsa.der")));
        new TrustManagerWrapper(new Certificate2(read("ca.der"), null)).checkServerTrusted(new X509Certificate[] { rsa }, "");
        assertThrows(CertificateException.class, () -> new TrustManagerWrapper(
                new Certificate2(read("dsa.der"), null)).checkClientTrusted(new X509Certificate[] { rsa }, ""));
    }

    /** Its key comes through a KeyManagerWrapper; clientAuth 1 wants, 2 needs a client certificate. */
    static JsseSslContext server(int clientAuth) throws Exception {
        JsseSslContext s = new JsseSslContext();
        s.init(new KeyManager[] { new KeyManagerWrapper(entry) }, null, null);
        s.setWantClientAuth(clientAuth == 1);
        if (clientAuth == 2)
            s.setNeedClientAuth(true);
        return s;
    }

    static JsseSslContext client(TrustManager... tms) throws Exception {
        JsseSslContext c = new JsseSslContext();
        c.init(null, tms, null);
        return c;
    }

    /** Sends four bytes from client to server and returns what the server echoes. */
    static byte[] talk(JsseSslContext server, HandshakeState serverState, JsseSslContext client,
            HandshakeState clientState) throws Exception {
        InetAddress loop = InetAddress.getLoopbackAddress();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        byte[] b = new byte[4], back = new byte[4];
        try (SslServerSocket ss = new SslServerSocket(0, 1, loop, server, serverState)) {
            ss.setSoTimeout(10000);
            pool.submit(() -> {
                try (Socket s = ss.accept()) {
                    s.setSoTimeout(10000);
                    s.getOutputStream().write(b, 0, s.getInputStream().readNBytes(b, 0, 4));
                }
                return null;
            });
            try (SslSocket c = new SslSocket(loop, ss.getLocalPort(), client, false, clientState)) {
                c.setSoTimeout(10000);
                c.getOutputStream().write("ping".getBytes());
                return Arrays.copyOf(back, c.getInputStream().readNBytes(back, 0, 4));
            }
        } finally {
            pool.shutdownNow();
            assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void connectionCarriesDataAndRecordsTheSession() throws Exception {
        List<Object[]> asked = new ArrayList<>();
        HandshakeState serverState = new HandshakeState(false, true), clientState = new HandshakeState(true, true);
        JsseSslContext server = server(1);
        assertTrue(server.clientAuthEnabled && server.getWantClientAuth() && !server.getNeedClientAuth());
        // the server asks for a client certificate and goes on without one
        assertArrayEquals("ping".getBytes(),
                talk(server, serverState, client(manager(X509TrustManager.class, null, asked)), clientState));
        // the trust manager is asked about the broken link (verifyChainAndNext) and the chain
        // (verifyPeerChain); the certificate format and the auth type are hidden strings, so
        // each time it gets no certificate and an empty auth type
        assertEquals(2, asked.size());
        for (Object[] a : asked)
            assertArrayEquals(new Object[] { new X509Certificate[1], "" }, a);
        assertEquals("SSL_RSA_WITH_RC4_128_SHA", clientState.session.getCipherSuite());
        assertEquals(clientState.session.getCipherSuite(), serverState.session.getCipherSuite());
    }

    /** A server whose only key is a JDK key manager over a PKCS#12 store of rsa.der and rsa.key. */
    @Test
    void serverWithAJdkKeyManagerEndsAtTheEnginesHiddenNames() throws Exception {
        byte[] pkcs1 = read("rsa.key"), prefix = HexFormat.of().parseHex("30820154020100300d06092a864886f70d01010105000482013e");
        byte[] pkcs8 = Arrays.copyOf(prefix, prefix.length + pkcs1.length);
        System.arraycopy(pkcs1, 0, pkcs8, prefix.length, pkcs1.length);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("rsa", KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(pkcs8)),
                new char[0], new X509Certificate[] { (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(read("rsa.der"))) });
        KeyManagerFactory f = KeyManagerFactory.getInstance("SunX509");
        f.init(store, new char[0]);
        List<String> asked = new ArrayList<>();
        JsseSslContext server = new JsseSslContext();
        server.init(new KeyManager[] { (X509KeyManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { X509KeyManager.class }, (o, m, a) -> {
                    asked.add(m.getName());
                    return m.invoke(f.getKeyManagers()[0], a);
                }) }, null, null);
        InetAddress loop = InetAddress.getLoopbackAddress();
        try (SslServerSocket ss = new SslServerSocket(0, 1, loop, server, new HandshakeState(false, true))) {
            FutureTask<Socket> accepted = new FutureTask<>(ss::accept);
            new Thread(accepted).start();
            // the server's alert races the client's last write, so the client may see a broken pipe instead
            assertThrows(IOException.class, () -> new SslSocket(loop, ss.getLocalPort(),
                    client(manager(X509TrustManager.class, null, new ArrayList<>())), false, new HandshakeState(true, true)));
            ExecutionException e = assertThrows(ExecutionException.class, () -> accepted.get(20, TimeUnit.SECONDS));
            // the engine loads the key through the key manager, then asks the JCA for a hidden (empty) name
            assertEquals(1, ((CertificateException2) ((SslException) e.getCause()).exception).reason);
        }
        assertEquals(List.of("chooseServerAlias", "getCertificateChain", "chooseServerAlias", "getPrivateKey"), asked);
    }

    @Test
    void handshakesRefusedByTheContext() throws Exception {
        X509TrustManager yes = manager(X509TrustManager.class, null, new ArrayList<>());
        // a client that may set up no new session: handshake_failure
        assertEquals(40, assertThrows(SslException.class, () -> talk(server(0), new HandshakeState(false, true),
                client(yes), new HandshakeState(true, false))).alert);
        // a server that needs a client certificate from a client without one
        JsseSslContext need = server(2);
        assertTrue(need.clientAuthEnabled && need.getNeedClientAuth() && !need.getWantClientAuth());
        assertThrows(IOException.class,
                () -> talk(need, new HandshakeState(false, true), client(yes), new HandshakeState(true, true)));
        // hidden strings: the wrapper gets no certificate to check, and the JDK's trust manager
        // refuses the empty auth type (IllegalArgumentException): the client sends bad_certificate
        TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        f.init((KeyStore) null);
        SslException e = assertThrows(SslException.class, () -> talk(server(0), new HandshakeState(false, true),
                client(new TrustManagerWrapper(new Certificate2(read("ca.der"), null)), f.getTrustManagers()[0]),
                new HandshakeState(true, true)));
        assertEquals(42, e.alert);
        assertTrue(e.exception instanceof IllegalArgumentException);
    }
}

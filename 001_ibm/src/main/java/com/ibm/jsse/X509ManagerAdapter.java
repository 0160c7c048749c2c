/*
 * Adapts a JSSE key manager and trust manager to the KeyProvider interface. The key manager
 * supplies the alias, the private key and the encoded certificate, and both key lookups return
 * null when there is no key manager. The trust manager and the random source are only stored for
 * other code to read.
 */
package com.ibm.jsse;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CertificateException2;
import com.ibm.sslite.KeyProvider;

/**
 * A key source over a JSSE key manager and trust manager.
 */
final class X509ManagerAdapter extends KeyProvider
{

    final X509KeyManager keyManager;

    final X509TrustManager trustManager;

    final SecureRandom random;

    X509ManagerAdapter(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random)
    {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
        this.random = random;
    }

    public String resolveSubject(String host, boolean privateKey)
    {
        // The alias is always an RSA server alias, chosen with no issuer list and no socket, so
        // neither host nor privateKey changes the result.
        return (keyManager == null) ? null : keyManager.chooseServerAlias("RSA", null, null);
    }

    public PrivateKey loadPrivateKey(String host, String name)
    {
        return (keyManager == null) ? null : keyManager.getPrivateKey(name);
    }

    public byte[] loadCertificate(String name)
    {
        try
        {
            // Only element 0 of the chain is encoded, which JSSE defines as the entity's own
            // certificate.
            return keyManager.getCertificateChain(name)[0].getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            throw new CertificateException2(2);
        }
    }
}

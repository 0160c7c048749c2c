package com.ibm.jsse;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;

import com.ibm.sslite.Certificate2;
import com.ibm.sslite.CertificateException2;

/**
 * A trust manager that carries an engine trust source: a trusted authority
 * (a Certificate2) at which a peer's chain must end.
 */
final class TrustManagerWrapper implements TrustManager
{

    final Object trustManager;

    TrustManagerWrapper(Object trustManager)
    {
        this.trustManager = trustManager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        check(chain);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        check(chain);
    }

    /**
     * Each certificate is valid now and signed by the next, and the last is
     * the authority or signed by it.
     */
    private void check(X509Certificate[] chain) throws CertificateException
    {
        if (!(trustManager instanceof Certificate2) || (chain == null) || (chain.length == 0))
            throw new CertificateException();
        try
        {
            Certificate2 head = null, link = null;
            for (int i = 0; i < chain.length; ++i)
            {
                if (chain[i] == null)
                    throw new CertificateException();
                Certificate2 next = new Certificate2(chain[i].getEncoded(), null);
                next.checkValidity(true);
                if (link == null)
                    head = next;
                else
                    next.linkIssuer(link, true);
                link = next;
            }
            if (((Certificate2) trustManager).linkIssuer(head, false))
                return;
        }
        catch (CertificateException2 e)
        {
            throw new CertificateException(e);
        }
        throw new CertificateException();
    }
}

/*
 * Checks how RevocationEntry parses revocation lists and how Certificate2 files them under the
 * issuer those lists name. Parsing is compared with the JDK's X509CRL. Filing goes through
 * addEntry and is judged by checkRevocationStatus, and its effects show in findRevocation,
 * getRevokedDate and linkIssuer refusing a revoked certificate. Certificates, file reading and the
 * reason helper come from CertificateTest.
 */
package com.ibm.sslite;

import static com.ibm.sslite.CertificateTest.cert;
import static com.ibm.sslite.CertificateTest.read;
import static com.ibm.sslite.CertificateTest.reason;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import org.junit.jupiter.api.Test;

/**
 * Revocation lists made by make-certs.sh: full.crl (number 1, revokes rsa, past its next update)
 * and delta.crl (number 2, delta of 1, revokes rsa and dsa), both by ca; plain.crl (no number, by dsa,
 * revokes expired, not kept).
 */
class CertificateRevocationTest {

    static X509CRL x509(String name) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509")
            .generateCRL(new ByteArrayInputStream(read(name)));
    }

    @Test
    void parsesAListAsTheJdkDoes() throws Exception {
        for (String name : new String[] {"full.crl", "delta.crl"}) {
            RevocationEntry entry = new RevocationEntry(read(name));
            X509CRL x = x509(name);
            assertEquals(x.getThisUpdate(), entry.date);
            assertEquals(x.getNextUpdate(), entry.validUntil);
            // getExtensionValue wraps the extension in an OCTET STRING, so offset 4 skips two
            // tag-and-length pairs and reads the one-byte number of the CRL number extension,
            // 2.5.29.20.
            assertEquals(new BigInteger(1, x.getExtensionValue("2.5.29.20"), 4, 1), entry.values[0]);
            byte[] base = x.getExtensionValue("2.5.29.27");
            assertEquals(base == null ? null : new BigInteger(1, base, 4, 1), entry.values[1]);
            // matches holds for the issuer ca but not for rsa, a certificate ca issued.
            assertTrue(entry.matches(cert("ca")));
            assertFalse(entry.matches(cert("rsa")));
        }
    }

    @Test
    void addsAFullListThenADelta() throws Exception {
        Certificate2 ca = cert("ca");
        Certificate2 rsa = cert("rsa");
        Certificate2 dsa = cert("dsa");
        // Linking puts rsa and dsa under ca, so lists filed on ca reach them.
        ca.linkIssuer(rsa, true);
        ca.linkIssuer(dsa, true);
        RevocationEntry full = new RevocationEntry(read("full.crl"));
        RevocationEntry delta = new RevocationEntry(read("delta.crl"));
        // The outdated list is still filed with 0; only the status check reports its age.
        assertEquals(0, ca.addEntry(full, true, true));
        assertEquals(24, ca.checkRevocationStatus()); // past its next update
        assertTrue(rsa.findRevocation());
        assertEquals(x509("full.crl").getRevokedCertificate(BigInteger.ONE).getRevocationDate(), rsa.getRevokedDate());
        assertFalse(dsa.findRevocation());
        assertNull(dsa.getRevokedDate());
        assertEquals(0, ca.addEntry(delta, true, true));
        assertEquals(0, ca.checkRevocationStatus());
        assertTrue(dsa.findRevocation());
        // Entries come back newest first, the delta ahead of its base.
        assertArrayEquals(new RevocationEntry[] {delta, full}, ca.getEntries());
        // A freshly parsed rsa is now refused when linked under ca.
        assertEquals(25, reason(() -> ca.linkIssuer(cert("rsa"), true)));
    }

    @Test
    void refusesListsThatDoNotFit() throws Exception {
        Certificate2 ca = cert("ca");
        RevocationEntry full = new RevocationEntry(read("full.crl"));
        // rsa did not issue full.crl, so filing the list there is refused.
        assertEquals(3, reason(() -> cert("rsa").addEntry(full, true, true)));
        assertEquals(0, ca.addEntry(new RevocationEntry(read("delta.crl")), false, true));
        assertEquals(26, ca.checkRevocationStatus()); // a delta without its base
        // Adding the base after its delta clears the status, so arrival order does not matter.
        assertEquals(0, ca.addEntry(full, false, true));
        assertEquals(0, ca.checkRevocationStatus());
        // With the last argument false the refusal comes back as a return value; with true, on the
        // next line, the same reason is thrown.
        assertEquals(24, ca.addEntry(new RevocationEntry(read("delta.crl")), false, false)); // again
        assertEquals(24, reason(() -> ca.addEntry(new RevocationEntry(read("full.crl")), false, true)));
    }

    @Test
    void addsAListWithoutANumber() throws Exception {
        Certificate2 dsa = cert("dsa");
        assertEquals(0, dsa.addEntry(new RevocationEntry(read("plain.crl")), true, true));
        assertTrue(dsa.linkIssuer(cert("kept"), true));
        assertEquals(25, reason(() -> dsa.linkIssuer(cert("expired"), true)));
    }

    @Test
    void refusesAListFiledOnAnotherCertificate() throws Exception {
        Certificate2 ca = cert("ca");
        RevocationEntry full = new RevocationEntry(read("full.crl"));
        RevocationEntry delta = new RevocationEntry(read("delta.crl"));
        ca.addEntry(full, true, true);
        ca.addEntry(delta, true, true);
        // A list already filed on one ca object is refused by a separately parsed ca, and the
        // first keeps its entries.
        assertEquals(1, reason(() -> cert("ca").addEntry(delta, true, true)));
        assertArrayEquals(new RevocationEntry[] {delta, full}, ca.getEntries());
    }
}

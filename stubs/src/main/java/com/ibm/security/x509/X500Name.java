/*
 * A stand-in for com.ibm.security.x509.X500Name, an outside class that cannot
 * be had here. Written from its caller (the https: client's host name check):
 * it parses a distinguished name string and gives its common name.
 */
package com.ibm.security.x509;

import java.io.IOException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class X500Name {
	private final LdapName name;

	public X500Name(String dn) throws IOException {
		try {
			name = new LdapName(dn);
		} catch (InvalidNameException e) {
			throw new IOException(e);
		}
	}

	/* The most specific CN: LdapName lists the RDNs from the right. */
	public String getCommonName() {
		String commonName = null;
		for (Rdn rdn : name.getRdns())
			if (rdn.getType().equalsIgnoreCase("CN"))
				commonName = rdn.getValue().toString();
		return commonName;
	}
}

/*
 * Runs the server side of an SSL 3.0 / TLS 1.0 handshake, with SSL 2.0 compatible hellos accepted,
 * on top of the record and buffer machinery of SslConnection. processHandshake dispatches each
 * incoming message by type, but only when the matching bit of pendingFlags is set: 2 hello, 4
 * certificate, 8 key exchange, 0x20 certificate verify. Each handler checks its message, appends
 * it to the shared buffer for the handshake hash, and sets pendingFlags to the next expected
 * message. processClientHello picks the version, session, suite and local certificate and sends
 * the server's reply flight. Temporary RSA or DH values are kept in numbers between sending the
 * ServerKeyExchange and reading the ClientKeyExchange. A nonzero return from a handler is the
 * alert to send, such as 10 for an unexpected message or 40 for a failed handshake.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Handshake that answers a peer's hello: it negotiates or resumes a session, sends its
 * certificate and key exchange parameters, and checks the peer's key exchange, certificate
 * verification and Finished messages.
 */
class ServerHandshake extends SslConnection {

	static final int BLOCK_SIZE = 32;
	/**
	 * Cached temporary RSA keys shared by every connection, one 64-byte and one 128-byte key, each
	 * created on first request.
	 */
	static BigInteger[] smallRsaParams, largeRsaParams;

	/**
	 * Returns a cached temporary RSA key {n, d, e}, generated on first use: 64 bytes when asked for
	 * 64, else 128.
	 */
	private static synchronized BigInteger[] getRsaParams(final int keySize) {
		// Exportable suites ask for 64 bytes (512 bits), so any other size yields the 128-byte
		// key. The method is synchronized so that two handshakes cannot both generate the same
		// key.
		if (keySize == 64) {
			if (null == smallRsaParams) {
				smallRsaParams = ByteUtil.generateRsaParams(64, true, true);
			}
			return smallRsaParams;
		}
		if (null == largeRsaParams) {
			largeRsaParams = ByteUtil.generateRsaParams(128, true, true);
		}
		return largeRsaParams;
	}

	/**
	 * Resets the handshake state. When options are given, drops the current session and sends a
	 * HelloRequest; otherwise returns 0.
	 */
	synchronized int startHandshake(final CipherSuites protocolOptions) {
		// Resets only when there are no options or when a hello is already expected. With options
		// and any other pending state, the call returns 0 and changes nothing.
		if (null == protocolOptions || 2 == pendingFlags) {
			state = STATE_HANDSHAKE;
			pendingFlags = 2;
			if (null != protocolOptions) {
				// The current session is dropped so that the client's next hello cannot resume it.
				if (null != session) {
					Session.release(session, this, false);
					session = null;
				}
				options = protocolOptions;
				return sendHelloRequest();
			}
		}
		return 0;
	} // startHandshake()

	/**
	 * Handles an alert received during the handshake. A no_certificate alert (41) while a
	 * certificate is expected is accepted when the options allow it.
	 */
	int handleAlert(final int level, final int description) {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		try {
			// Alert 41 is accepted only while a Certificate is expected. If the hook agrees, the
			// handshake goes on to wait for the ClientKeyExchange; any other alert, or an
			// exception from the hook, ends in 40.
			if (description == 41 && 0 != (4 & pendingFlags)) {
				if (options.shouldRequestCert(peerCorrelator)) {
					pendingFlags = 8;
					return 0;
				}
			}
		} catch (final Exception ex) {
			error = ex;
		}
		return 40;
	} // handleAlert()

	/**
	 * Passes an incoming handshake message to its handler when the current state expects it.
	 * Returns 10 for an unexpected message.
	 */
	int processHandshake(final byte[] data, final byte messageType, final int offset, final int length, final int recordFormat) {

		if (options.debug) {
			System.out.println(new StringBuffer(decodeText("")).append(recordFormat == 0 ? 2 : 3)
					.append(decodeText("")).append(messageType).toString()); //$NON-NLS-1$
		}
		switch (messageType) {
		case 1: {
			if (0 != (2 & pendingFlags)) {
				return processClientHello(data, offset, length, recordFormat);
			}
			break;
		}
		case 11: {
			if (0 != (4 & pendingFlags)) {
				return processCertificate(data, offset, length);
			}
			break;
		}
		case 15: {
			if (0 != (0x20 & pendingFlags)) {
				return processCertificateVerify(data, offset, length);
			}
			break;
		}
		case 16: {
			if (0 != (8 & pendingFlags)) {
				return processClientKeyExchange(data, offset, length);
			}
			break;
		}
		case 20: {
			if (0 != (EXPECT_FINISHED & pendingFlags)) {
				return receiveFinished(data, offset, length);
			}
			break;
		}
		default:
			break;
		}
		return 10;
	} // processHandshake()

	/**
	 * Incoming CertificateVerify message, checked against the peer's certificate.
	 */
	private int processCertificateVerify(final byte[] data, final int offset, final int length) {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		final Certificate2 cert = session.peerCertificate;
		// The four-byte handshake header is skipped.
		int pos = offset + 4, signatureLength;
		if ((signatureLength = length - 4) > 2) {
			int expectedLength;
			// RSA signatures must be exactly the key length. A DSA signature that starts with 0x30
			// is taken whole, and otherwise it is assumed to carry a two-byte length prefix.
			// Example: a 128-byte RSA key with a 130-byte body gives 128 == 130 - 2, so the prefix
			// is read; with a 128-byte body and no prefix, the lengths match directly.
			if ((expectedLength = cert.keyType == 1 ? cert.keyLength : (data[pos] == 0x30) ? signatureLength
					: signatureLength - 2) == signatureLength - 2) {
				signatureLength = ByteUtil.readShort(data, pos);
				pos += 2;
			}
			if (signatureLength == expectedLength) {
				// The hash covers the handshake messages buffered so far, which excludes this
				// message; it is appended only after the check succeeds.
				final byte[] hash = handshakeHash(null, null, 0, cert.keyType == 1);
				try {
					if (cert.verifySignature(hash, 0, hash.length,
							cert.keyType == 0 && signatureLength != 40 ? 0 : Certificate2.FLAG_SIGN_ALG,
							data, pos, signatureLength)) {
						appendToBuffer(data, offset, length);
						pendingFlags = EXPECT_CHANGE_CIPHER_SPEC;
						deriveKeys();
						return 0;
					}
				} catch (final Exception ex) {
					error = ex;
				}
				// On TLS 1.0 (769) the codes are 51 for a bad signature and 50 for a bad length;
				// older versions use 40 and 47.
				return version == 769 ? 51 : 40;
			}
		}
		return version == 769 ? 50 : 47;
	} // processCertificateVerify()

	/**
	 * Incoming Certificate message from the peer.
	 */
	private int processCertificate(final byte[] data, final int offset, final int length) {

		if (options.debug) {
			System.out.println(decodeText(""));
		}

		final int result;
		if (0 != (result = receiveCertificates(data, offset, length))) {
			return result;
		}
		// Unless the suite uses RSA key exchange (0x100 in the 0xf00 field), the peer's key must
		// be of the same RSA or non-RSA kind as the local certificate's key.
		if ((SslConnection.suiteFlags(session.cipherSuite) & 0xf00) != 256
				&& null != session.peerCertificate
				&& (session.localCertificate.keyType == 1 ^ session.peerCertificate.keyType == 1)) {
			return 40;
		}
		appendToBuffer(data, offset, length);
		pendingFlags = 8;
		return 0;

	} // processCertificate()

	/**
	 * Incoming ClientKeyExchange message; derives the master secret.
	 */
	private int processClientKeyExchange(final byte[] data, final int offset, final int length) {

		if (options.debug) {
			System.out.println(decodeText(""));
		}

		int exchangeLength, pos = offset + 4;
		byte[] premasterSecret = null;
		if ((SslConnection.suiteFlags(session.cipherSuite) & 0xf00) == 256) {
			// The key length comes from the temporary modulus numbers[0] when one was sent in
			// ServerKeyExchange, and from the local certificate otherwise.
			final int keyLength = (numbers != null) ? ((numbers[0].bitLength() + 7) / 8) : session.localCertificate.keyLength;
			// A body longer than the key means the encrypted secret carries a two-byte length
			// prefix. Example: a 128-byte key and a 130-byte body give a prefix read of 128.
			if ((exchangeLength = length - 4) > keyLength) {
				exchangeLength = ByteUtil.readShort(data, pos);
				pos += 2;
			}
			if (exchangeLength == keyLength) {
				try {
					premasterSecret = (numbers != null) ? ByteUtil.rsaTransform(false, 2, numbers, data,
							pos, keyLength) : session.localCertificate.decryptBlock(data, pos, keyLength);
				} catch (final Exception ex) {
					error = ex;
					return 40;
				}
				// a malformed pre-master secret is replaced by a random one rather than reported
				if (premasterSecret == null || premasterSecret.length != 48 || premasterSecret[0] != 3) {
					ByteUtil.fillRandom(premasterSecret = new byte[48], 0, 48);
				}
			}
		} else {
			// For DH the six bytes are the four-byte header plus the two-byte length of the
			// client's public value. That value must fill the rest of the body exactly.
			if ((exchangeLength = length - 6) > 0) {
				int publicLength;
				if ((publicLength = ByteUtil.readShort(data, pos)) > 0 && publicLength <= exchangeLength) {
					if (exchangeLength == publicLength) {
						final byte[] clientPublic = new byte[publicLength];
						System.arraycopy(data, pos + 2, clientPublic, 0, publicLength);
						premasterSecret = ByteUtil.dhAgree(numbers, new BigInteger(1, clientPublic), false);
					}
				}
			}
		}
		// The temporary values are cleared whatever the outcome, so they serve a single exchange.
		numbers = null;
		if (null != premasterSecret) {
			// The 48-byte master secret is derived from the pre-master secret and both hello
			// randoms.
			session.masterSecret = prf(premasterSecret, 4, randoms[0], randoms[1], 48, 0);
			appendToBuffer(data, offset, length);
			// A client that sent a certificate must prove it holds the key, so a CertificateVerify
			// is expected next; otherwise keys are derived now.
			if (null != session.peerCertificate) {
				pendingFlags = 32;
				return 0;
			}
			pendingFlags = EXPECT_CHANGE_CIPHER_SPEC;
			deriveKeys();
			return 0;
		}
		return 47;
	} // processClientKeyExchange()

	/**
	 * Incoming hello, either in an SSL 2.0 compatible record (recordFormat == 0) or as a handshake
	 * message. Resumes or creates a session and sends the reply messages.
	 */
	private int processClientHello(final byte[] data, int offset, final int length, final int recordFormat) {
		if (options.debug) {
			System.out.println(new StringBuffer(decodeText("")).append(recordFormat == 0 ? 2 : 3)
					.append("").toString()); //$NON-NLS-1$//$NON-NLS-2$
		}
		int idOffset = 39, compOffset = 0, compLen = 0;
		// The hello is appended first and then read at fixed positions in buffer, so buffer has to
		// start with this message.
		appendToBuffer(data, offset, length);
		final byte[] hello = buffer;
		int idLength, suitesLength, suitesOffset;
		if (recordFormat != 0) {
			int remaining;
			// In the handshake form, bytes 6..37 are the random, 38 is the session id length, and
			// the suite list and compression list follow. Each length is checked against the
			// message length before it is used.
			if (length < 43
					|| (idLength = hello[38] & 0xff) > 32
					|| length < 43 + idLength
					|| (suitesLength = ByteUtil.readShort(hello, 39 + idLength)) <= 0
					|| suitesLength % 2 != 0
					|| (remaining = length - (42 + idLength + suitesLength)) <= 0
					|| (compLen = hello[(suitesOffset = 41 + idLength) + suitesLength] & 0xff) > remaining) {
				return 47;
			}
			compOffset = suitesOffset + suitesLength + 1;
			options.checkServerTime(peerCorrelator, (ByteUtil.readNumber(hello, 6, 4) & 0xffffffffL) * 1000L);
			setPeerRandom(hello, 6, 32);
		} else {
			// In the SSL 2.0 form, three two-byte lengths at 3, 5 and 7 cover the 3-byte suite
			// entries, the session id (0 or 16 bytes) and the challenge of at least 16 bytes.
			// offset is reused to hold the challenge length.
			if (length < 9
					|| length != 9 + (suitesLength = ByteUtil.readShort(hello, 3)) + (idLength = ByteUtil.readShort(hello, 5))
					+ (offset = ByteUtil.readShort(hello, 7))
					|| suitesLength % 3 != 0 || idLength != 0 && idLength != 16 || offset < 16) {
				return 47;
			}
			suitesOffset = 9;
			setPeerRandom(hello, (idOffset = 9 + suitesLength) + idLength, offset);
		}
		pending = ByteUtil.readShort(hello, recordFormat + 1);
		// On a renegotiation the version is fixed, and the new hello must repeat it.
		if (version != 0) {
			if (pending != version)
				return 40;
		} else {
			if (pending < 768) {
				return 47;
			}
			// A client below the highest enabled version is answered with its own version only if
			// downgrade is allowed and SSL 3.0 is enabled. Example: with TLS 1.0 enabled (769), a
			// hello of 768 gives version 768. A hello above the highest enabled version keeps that
			// highest version.
			if (pending < (version = options.maxVersion())) {
				if (options.allowDowngrade && options.ssl30Enabled) {
					version = pending;
				} else {
					return 70;
				}
			}
		}

		if (options.debug) {
			System.out.println(new StringBuffer(decodeText("")).append(pending >>> 8).append("") //$NON-NLS-1$//$NON-NLS-2$
					.append((byte) pending).toString());
			for (offset = suitesOffset; offset < suitesOffset + suitesLength; offset += 2) {
				if (recordFormat != 0 || hello[offset++] == 0) {
					System.out.println(CipherSuites.suiteName((short) ByteUtil.readShort(hello, offset)));
				}
			}
		}

		int reason = 0;
		negotiation: {
			try {
				Session entry = null;
				byte compression = compLen == 0 ? 0 : hello[compOffset];
				short suite = 0;
				// A session id found in the cache that fits this hello is resumed, which skips
				// suite and certificate selection.
				if (idLength != 0 && (entry = Session.lookup(options.sessionCache, version, hello, idOffset,
						idLength, suitesOffset, suitesLength, recordFormat, compOffset, compLen)) != null) {
					if (session != null && session != entry) {
						// A different session held by this connection is released before the
						// resumed one takes its place.
						Session.release(session, this, true);
					}
					session = entry;
					suite = session.cipherSuite;
					compression = 0;
				} else if (session != null) {
					Session.release(session, this, false);
					session = null;
				}
				if (null == session) {
					// only the null compression method is accepted
					final int compEnd = compLen + compOffset;
					for (; compression != 0; compression = hello[compOffset]) {
						if (++compOffset >= compEnd) {
							reason = 21;
							break negotiation;
						}
					}
					final int suiteCount = options.cipherSuites.length, suitesEnd = suitesLength + suitesOffset;
					suiteSearch: {
						// The client's list is walked in its own order, and the first suite that
						// is also in options.cipherSuites wins. In SSL 2.0 entries, only those
						// whose first byte is 0 hold an SSL 3.0 suite; the post-increment steps
						// over that byte.
						do {
							if (recordFormat != 0 || hello[suitesOffset++] == 0) {
								suite = (short) ByteUtil.readShort(hello, suitesOffset);
								for (int index = 0; index < suiteCount; index++) {
									if (suite == options.cipherSuites[index]) {
										// offset now holds the suite flags: 0x1000 marks an
										// exportable suite, 0xf00 the key exchange, and each byte
										// from bit 16 up a certificate type to try in turn.
										final boolean exportable = ((offset = SslConnection.suiteFlags(suite)) & 0x1000) != 0;
										Certificate2 certificate = null;
										certFound: {
											int certTypes;
											if ((certTypes = offset >>> 16) != 0) {
												do {
													if ((certificate = options.findCertificate(peerCorrelator, null, 0, 0,
															(certTypes & 0x7f) == 1 ? 1 : 0, exportable)) != null) {
														break certFound;
													}
												} while ((certTypes >>>= 8) != 0);
												// A suite whose certificate types all lack a local
												// key fails the whole negotiation rather than moving
												// on to the next suite.
												reason = 22;
												break negotiation;
											}
										}
										session = new Session(options.sessionCache, compression, suite, peerAddress,
												options.timeouts[1]);
										session.protocolVersion = version;
										session.localCertificate = certificate;
										if (!options.acceptSession(peerCorrelator, session)) {
											return 40;
										}
										break suiteSearch;
									}
								}
							}
							suitesOffset += 2;
						} while (suitesOffset < suitesEnd);
						// Reached only when no offered suite matched.
						reason = 20;
						break negotiation;
					}
				}
				int result;
				if (0 != (result = sendServerHello(compression, suite))) {
					return result;
				}
				// A resumed session already has its master secret, so the server sends its
				// Finished right after the hello.
				if (null != entry) {
					deriveKeys();
					pendingFlags = EXPECT_CHANGE_CIPHER_SPEC;
					return sendFinished(true);
				}
				if (null != session.localCertificate && 0 != (result = sendCertificates())) {
					return result;
				}
				// Exportable suites limit the temporary key to 64 bytes; the others use 128.
				final int keySize = (offset & 0x1000) != 0 ? 64 : 128;
				if ((offset & 0xf00) == 256) {
					// A temporary RSA key is used when the certificate's key cannot be used here,
					// or when it is too long for an exportable suite.
					if (!session.localCertificate.isSupported()
							|| keySize == 64 && session.localCertificate.keyLength > 64) {
						numbers = getRsaParams(keySize);
					}
				} else if ((offset & 0xf00) == 768) {
					numbers = ByteUtil.generateDhParams(null, null, keySize, false);
				}
				if (null != numbers && 0 != (result = sendServerKeyExchange())) {
					return result;
				}
				pendingFlags = 8;
				if (null != session.localCertificate && options.clientAuthEnabled) {
					if (0 != (result = sendCertificateRequest())) {
						return result;
					}
					pendingFlags = 4;
				}
				return sendServerHelloDone();
			} catch (final Exception ex) {
				if (options.debug) {
					ex.printStackTrace();
				}
				error = ex;
			}
		}
		// Reasons 20, 21 and 22 replace any stored exception with a CertificateException2;
		// otherwise the caught exception is kept as the error.
		if (reason != 0) {
			error = new CertificateException2(reason);
		}
		return 40;
	} // processClientHello()

	/**
	 * Outgoing key exchange parameters, signed with the local certificate's key when there is one.
	 */
	private int sendServerKeyExchange() {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		final int code = SslConnection.suiteFlags(session.cipherSuite);
		int index = 0, start;
		// Four bytes are reserved for the message header, and the parameters start after them.
		final int paramsOffset = appendToBuffer(null, 0, 4) + 4;
		do {
			// For RSA, index 1 is skipped, which leaves the modulus and exponent of {n, d, e}; for
			// DH all three values are written.
			if (index != 1 || (code & 0xf00) != 256) {
				final byte[] value = numbers[index].toByteArray();
				int skip;
				// a leading sign byte is not sent
				ByteUtil.writeShort(value.length - (skip = value[0] == 0 ? 1 : 0), buffer, appendToBuffer(null, 0, 2));
				appendToBuffer(value, skip, value.length - skip);
			}
		} while (++index < 3);
		if (null != session.localCertificate) {
			// The signature covers the parameters just written, as hashed by keyExchangeHash, and
			// is appended with its own two-byte length.
			final byte[] hash = keyExchangeHash(buffer, paramsOffset,
					bufferLength - paramsOffset, null, 0, session.localCertificate.keyType == 1);
			try {
				final byte[] signature = session.localCertificate.generateSignature(hash, 0, hash.length,
						session.localCertificate.keyType == 0 ? 0 : Certificate2.FLAG_SIGN_ALG);
				ByteUtil.writeShort(signature.length, buffer, start = appendToBuffer(null, 0, signature.length + 2));
				System.arraycopy(signature, 0, buffer, start + 2, signature.length);
			} catch (final Exception ex) {
				error = ex;
				return 40;
			}
		}
		return sendHandshakeRecord(12, buffer, paramsOffset - 4, bufferLength - paramsOffset, false);
	} // sendServerKeyExchange()

	/**
	 * Outgoing HelloRequest message.
	 */
	private int sendHelloRequest() {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		return sendHandshakeRecord(0, new byte[4], 0, 0, true);
	} // sendHelloRequest()

	/**
	 * Outgoing hello reply carrying the version, random, session id and chosen cipher suite.
	 */
	private int sendServerHello(final byte compression, final short cipherSuite) {

		if (options.debug) {
			System.out.println(decodeText(""));
			System.out.println(new StringBuffer(decodeText("")).append(version >>> 8).append("") //$NON-NLS-1$//$NON-NLS-2$
					.append((byte) version).toString());
			System.out.println(CipherSuites.suiteName(cipherSuite));
		}

		// A fresh local random is made for each hello and written into the reply from randoms[1].
		initLocalRandom();
		int idLength;
		// The 38 bytes are version (2), random (32), session id length (1), suite (2) and one byte
		// after the suite.
		final int bodyLength = 38 + (idLength = (session.sessionId != null) ? session.sessionId.length : 0);
		final int start = appendToBuffer(null, 0, 4 + bodyLength);
		final byte[] hello;
		ByteUtil.writeShort(version, hello = buffer, start + 4);
		System.arraycopy(randoms[1], 0, hello, start + 6, 32);
		hello[start + 38] = (byte) idLength;
		if (0 != idLength) {
			System.arraycopy(session.sessionId, 0, hello, start + 39, idLength);
		}
		ByteUtil.writeShort(cipherSuite, hello, start + 39 + idLength);
		return sendHandshakeRecord(2, hello, start, bodyLength, false);
	} // sendServerHello()

	/**
	 * Outgoing ServerHelloDone message.
	 */
	private int sendServerHelloDone() {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		return sendHandshakeRecord(14, buffer, appendToBuffer(null, 0, 4), 0, true);
	} // sendServerHelloDone()

	/**
	 * Outgoing CertificateRequest message listing the accepted certificate types and the
	 * authorities' names.
	 */
	private int sendCertificateRequest() {

		if (options.debug) {
			System.out.println(decodeText(""));
		}

		int namesLength = 0, start, pos;
		byte[] name;
		// Nine bytes: the four-byte header, up to three bytes of certificate types, and the
		// two-byte length of the name list.
		start = appendToBuffer(null, 0, 9);
		if ((SslConnection.suiteFlags(session.cipherSuite) & 0xf00) == 256) {
			ByteUtil.writeNumber(131330, buffer, start + 4, 3);
		} else {
			// Only two bytes of types are written here, so one reserved byte is given back and the
			// name list length follows directly.
			ByteUtil.writeShort(session.localCertificate.keyType == 1 ? 257 : 258, buffer, start + 4);
			--bufferLength;
		}
		for (int index = 0; index < options.authorityCount; index++) {
			if ((name = options.authorities[index].encodedName()) != null) {
				namesLength += name.length + 2;
				pos = appendToBuffer(null, 0, 2);
				ByteUtil.writeShort(name.length, buffer, pos);
				appendToBuffer(name, 0, name.length);
			}
		}
		if (namesLength == 0) {
			// no configured authorities: name the local certificate chain instead
			Certificate2 cert = session.localCertificate;
			do {
				pos = bufferLength;
				// The two bytes before the issuer name are copied too and then overwritten with
				// its length. The walk ends at a self-issued certificate or one with no issuer.
				appendToBuffer(cert.encoded, cert.issuerOffset - 2, cert.issuerLength + 2);
				namesLength += cert.issuerLength + 2;
				ByteUtil.writeShort(cert.issuerLength, buffer, pos);
				if (cert == cert.issuer)
					break;
			} while ((cert = cert.issuer) != null);
		}
		// The total is written into the two-byte slot reserved just before the names.
		ByteUtil.writeShort(namesLength, buffer, bufferLength - namesLength - 2);
		return sendHandshakeRecord(13, buffer, start, bufferLength - start - 4, false);
	} // sendCertificateRequest()

	ServerHandshake(final SslSocket socket, boolean resumable, final CipherSuites options, final boolean blocking)
			throws IOException, SslException {
		// All setup is done by connect in the base class.
		connect(socket, resumable, 1, options, blocking);
	} // ServerHandshake()

	/**
	 * Each character is XORed with one of five constants chosen by its position modulo 5, so
	 * applying the method twice returns the input.
	 */
	private static String decodeText(final String s) {
		final char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= 38;
				break;
			case 1:
				chars[i] ^= 1;
				break;
			case 2:
				chars[i] ^= 71;
				break;
			case 3:
				chars[i] ^= 126;
				break;
			default:
				chars[i] ^= 32;
			}
		}
		return String.valueOf(chars);
	}

} // class ServerHandshake

package com.ibm.sslite;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Handshake that answers a peer's hello: it negotiates or resumes a session, sends its
 * certificate and key exchange parameters, and checks the peer's key exchange, certificate
 * verification and Finished messages.
 */
class ClientHandshake extends SslConnection {

	static final int BLOCK_SIZE = 32;
	static BigInteger[] smallDhParams, largeDhParams;

	/**
	 * Returns cached key parameters, generated on first use: 64 bytes when asked for 64, else 128.
	 */
	private static synchronized BigInteger[] getDhParams(final int keySize) {
		if (keySize == 64) {
			if (null == smallDhParams) {
				smallDhParams = ByteUtil.generateRsaParams(64, true, true);
			}
			return smallDhParams;
		}
		if (null == largeDhParams) {
			largeDhParams = ByteUtil.generateRsaParams(128, true, true);
		}
		return largeDhParams;
	}

	/**
	 * Resets the handshake state. When options are given, drops the current session and sends a
	 * HelloRequest; otherwise returns 0.
	 */
	synchronized int startHandshake(final CipherSuites protocolOptions) {
		if (null == protocolOptions || 2 == pendingFlags) {
			state = 0;
			pendingFlags = 2;
			if (null != protocolOptions) {
				if (null != session) {
					Session.release(session, this, false);
					session = null;
				}
				options = protocolOptions;
				return sendVersionHello();
			}
		}
		return 0;
	} // startHandshake()

	/**
	 * Handles an alert received during the handshake. A no_certificate alert (41) while a
	 * certificate is expected is accepted when the options allow it.
	 */
	int handleAlert(final int rSS, final int terminate) {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		try {
			if (terminate == 41 && 0 != (4 & pendingFlags)) {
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
	int processHandshake(final byte[] bb, final byte messageType, final int length, final int keyType, final int eType) {

		if (options.debug) {
			System.out.println(new StringBuffer(decodeText("")).append(eType == 0 ? 2 : 3)
					.append(decodeText("")).append((int) messageType).toString()); //$NON-NLS-1$
		}
		switch (messageType) {
		case 1: {
			if (0 != (2 & pendingFlags)) {
				return processServerHello(bb, length, keyType, eType);
			}
			break;
		}
		case 11: {
			if (0 != (4 & pendingFlags)) {
				return processCertificate2(bb, length, keyType);
			}
			break;
		}
		case 15: {
			if (0 != (0x20 & pendingFlags)) {
				return processCertificateVerify(bb, length, keyType);
			}
			break;
		}
		case 16: {
			if (0 != (8 & pendingFlags)) {
				return processClientKeyExchange(bb, length, keyType);
			}
			break;
		}
		case 20: {
			if (0 != (0x10 & pendingFlags)) {
				int rv;
				if (0 == (rv = receiveFinished(bb, length, keyType))) {
					Session.register(session, this);
					clearHandshake();
					pendingFlags = 2;
					return 0;
				}
				return rv;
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
	private int processCertificateVerify(final byte[] bb, final int offset, final int length) {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		final Certificate2 pE = session.peerCertificate;
		int xoff = offset + 4, xsiglen;
		if ((xsiglen = length - 4) > 2) {
			int fLength;
			if ((fLength = pE.keyType == 1 ? pE.keyLength : (bb[xoff] == 0x30) ? xsiglen
					: xsiglen - 2) == xsiglen - 2) {
				xsiglen = ByteUtil.readShort(bb, xoff);
				xoff += 2;
			}
			if (xsiglen == fLength) {
				final byte[] hash = handshakeHash(null, null, 0, pE.keyType == 1);
				try {
					if (pE.verifySignature(hash, 0, hash.length,
							pE.keyType == 0 && xsiglen != 40 ? 0 : 16777216, bb, xoff, xsiglen)) {
						appendToBuffer(bb, offset, length);
						pendingFlags = 1;
						deriveKeys();
						return 0;
					}
				} catch (final Exception ex) {
					error = ex;
				}
				return version == 769 ? 51 : 40;
			}
		}
		return version == 769 ? 50 : 47;
	} // processCertificateVerify()

	/**
	 * Incoming Certificate message from the peer.
	 */
	private int processCertificate2(final byte[] bb, final int offset, final int length) {

		if (options.debug) {
			System.out.println(decodeText(""));
		}

		final int e;
		if (0 != (e = receiveCertificates(bb, offset, length))) {
			return e;
		}
		if ((SslConnection.suiteFlags(session.cipherSuite) & 0xf00) != 256
				&& null != session.peerCertificate
				&& (session.localCertificate.keyType == 1 ^ session.peerCertificate.keyType == 1)) {
			return 40;
		}
		appendToBuffer(bb, offset, length);
		pendingFlags = 8;
		return 0;

	} // processCertificate2()

	/**
	 * Incoming ClientKeyExchange message; derives the master secret.
	 */
	private int processClientKeyExchange(final byte[] bb, final int offset, final int length) {

		if (options.debug) {
			System.out.println(decodeText(""));
		}

		int masterLen, xoff = offset + 4;
		byte[] masterSecret = null;
		if ((SslConnection.suiteFlags(session.cipherSuite) & 0xf00) == 256) {
			final int maxLen = (numbers != null) ? ((numbers[0].bitLength() + 7) / 8) : session.localCertificate.keyLength;
			if ((masterLen = length - 4) > maxLen) {
				masterLen = ByteUtil.readShort(bb, xoff);
				xoff += 2;
			}
			if (masterLen == maxLen) {
				try {
					masterSecret = (numbers != null) ? ByteUtil.rsaTransform(false, 2, numbers, bb,
							xoff, maxLen) : session.localCertificate.decryptBlock(bb, xoff, maxLen);
				} catch (final Exception ex) {
					error = ex;
					return 40;
				}
				// a malformed pre-master secret is replaced by a random one rather than reported
				if (masterSecret == null || masterSecret.length != 48 || masterSecret[0] != 3) {
					ByteUtil.fillRandom(masterSecret = new byte[48], 0, 48);
				}
			}
		} else {
			if ((masterLen = length - 6) > 0) {
				int fLength;
				if ((fLength = ByteUtil.readShort(bb, xoff)) > 0 && fLength <= masterLen) {
					final boolean fixed = masterLen != fLength;
					if (!fixed) {
						final byte[] Ya = new byte[fLength];
						System.arraycopy(bb, xoff + 2, Ya, 0, fLength);
						masterSecret = ByteUtil.dhAgree(numbers, new BigInteger(1, Ya), fixed);
					}
				}
			}
		}
		numbers = null;
		if (null != masterSecret) {
			session.masterSecret = prf(masterSecret, 4, randoms[0], randoms[1], 48, 0);
			appendToBuffer(bb, offset, length);
			if (null != session.peerCertificate) {
				pendingFlags = 32;
				return 0;
			}
			pendingFlags = 1;
			deriveKeys();
			return 0;
		}
		return 47;
	} // processClientKeyExchange()

	/**
	 * Incoming hello, either in an SSL 2.0 compatible record (eType == 0) or as a handshake
	 * message. Resumes or creates a session and sends the reply messages.
	 */
	private int processServerHello(final byte[] bb, int length, final int keyType, final int eType) {
		if (options.debug) {
			System.out.println(new StringBuffer(decodeText("")).append(eType == 0 ? 2 : 3)
					.append("").toString()); //$NON-NLS-1$//$NON-NLS-2$
		}
		int idOffset = 39, compOffset = 0, compLen = 0;
		appendToBuffer(bb, length, keyType);
		final byte[] hello = buffer;
		int idLen, scsLen, scsOffset;
		if (eType != 0) {
			int remaining;
			if (keyType < 43
					|| (idLen = hello[38] & 0xff) > 32
					|| keyType < 43 + idLen
					|| (scsLen = ByteUtil.readShort(hello, 39 + idLen)) <= 0
					|| scsLen % 2 != 0
					|| (remaining = keyType - (42 + idLen + scsLen)) <= 0
					|| (compLen = hello[(scsOffset = 41 + idLen) + scsLen] & 0xff) > remaining) {
				return 47;
			}
			compOffset = scsOffset + scsLen + 1;
			options.checkServerTime(peerCorrelator, (ByteUtil.readNumber(hello, 6, 4) & 0xffffffffL) * 1000L);
			setServerRandom(hello, 6, 32);
		} else {
			if (keyType < 9
					|| keyType != 9 + (scsLen = ByteUtil.readShort(hello, 3)) + (idLen = ByteUtil.readShort(hello, 5))
					+ (length = ByteUtil.readShort(hello, 7))
					|| scsLen % 3 != 0 || idLen != 0 && idLen != 16 || length < 16) {
				return 47;
			}
			scsOffset = 9;
			setServerRandom(hello, (idOffset = 9 + scsLen) + idLen, length);
		}
		pending = ByteUtil.readShort(hello, eType + 1);
		if (version != 0) {
			if (pending != version)
				return 40;
		} else {
			if (pending < 768) {
				return 47;
			}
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
			for (length = scsOffset; length < scsOffset + scsLen; length += 2) {
				if (eType != 0 || hello[length++] == 0) {
					System.out.println(CipherSuites.suiteName((short) ByteUtil.readShort(hello, length)));
				}
			}
		}

		int e = 0;
		negotiation: {
			try {
				Session entry = null;
				byte compression = compLen == 0 ? 0 : hello[compOffset];
				short scs = 0;
				if (idLen != 0 && (entry = Session.lookup(options.sessionCache, version, hello, idOffset,
						idLen, scsOffset, scsLen, eType, compOffset, compLen)) != null) {
					if (session != null && session != entry) {
						Session.release(session, this, true);
					}
					session = entry;
					scs = session.cipherSuite;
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
							e = 21;
							break negotiation;
						}
					}
					final int sCount = options.cipherSuites.length, cEnd = scsLen + scsOffset;
					clp_loop: {
						do {
							if (eType != 0 || hello[scsOffset++] == 0) {
								scs = (short) ByteUtil.readShort(hello, scsOffset);
								for (int h = 0; h < sCount; h++) {
									if (scs == options.cipherSuites[h]) {
										final boolean eExportable = ((length = SslConnection.suiteFlags(scs)) & 0x1000) != 0;
										Certificate2 verifySE = null;
										certFound: {
											int certTypes;
											if ((certTypes = length >>> 16) != 0) {
												do {
													if ((verifySE = options.findCertificate(peerCorrelator, null, 0, 0,
															(certTypes & 0x7f) == 1 ? 1 : 0, eExportable)) != null) {
														break certFound;
													}
												} while ((certTypes >>>= 8) != 0);
												e = 22;
												break negotiation;
											}
										}
										session = new Session(options.sessionCache, compression, scs, peerAddress,
												options.timeouts[1]);
										session.protocolVersion = version;
										session.localCertificate = verifySE;
										if (!options.acceptSession(peerCorrelator, session)) {
											return 40;
										}
										break clp_loop;
									}
								}
							}
							scsOffset += 2;
						} while (scsOffset < cEnd);
						e = 20;
						break negotiation;
					}
				}
				int rv;
				if (0 != (rv = sendClientHello(compression, scs))) {
					return rv;
				}
				if (null != entry) {
					deriveKeys();
					pendingFlags = 1;
					return sendFinished(true);
				}
				if (null != session.localCertificate && 0 != (rv = sendCertificates())) {
					return rv;
				}
				final int compChoice = (length & 0x1000) != 0 ? 64 : 128;
				if ((length & 0xf00) == 256) {
					if (!session.localCertificate.isSupported()
							|| compChoice == 64 && session.localCertificate.keyLength > 64) {
						numbers = getDhParams(compChoice);
					}
				} else if ((length & 0xf00) == 768) {
					numbers = ByteUtil.generateDhParams(null, null, compChoice, false);
				}
				if (null != numbers && 0 != (rv = sendCertificateVerify())) {
					return rv;
				}
				pendingFlags = 8;
				if (null != session.localCertificate && options.clientAuthEnabled) {
					if (0 != (rv = sendCertificates2())) {
						return rv;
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
		if (e != 0) {
			error = new CertificateException2(e);
		}
		return 40;
	} // processServerHello()

	/**
	 * Outgoing key exchange parameters, signed with the local certificate's key when there is one.
	 */
	private int sendCertificateVerify() {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		final int p_E = SslConnection.suiteFlags(session.cipherSuite);
		int index = 0, mod;
		final int xoff = appendToBuffer(null, 0, 4) + 4;
		do {
			if (index != 1 || (p_E & 0xf00) != 256) {
				final byte[] vA = numbers[index].toByteArray();
				int skip;
				// a leading sign byte is not sent
				ByteUtil.writeShort(vA.length - (skip = vA[0] == 0 ? 1 : 0), buffer, appendToBuffer(null, 0, 2));
				appendToBuffer(vA, skip, vA.length - skip);
			}
		} while (++index < 3);
		if (null != session.localCertificate) {
			final byte[] sg = keyExchangeHash(buffer, xoff,
					bufferLength - xoff, null, 0, session.localCertificate.keyType == 1);
			try {
				final byte[] infin = session.localCertificate.generateSignature(sg, 0, sg.length,
						session.localCertificate.keyType == 0 ? 0 : 16777216);
				ByteUtil.writeShort(infin.length, buffer, mod = appendToBuffer(null, 0, infin.length + 2));
				System.arraycopy(infin, 0, buffer, mod + 2, infin.length);
			} catch (final Exception ex) {
				error = ex;
				return 40;
			}
		}
		return sendHandshakeRecord(12, buffer, xoff - 4, bufferLength - xoff, false);
	} // sendCertificateVerify()

	/**
	 * Outgoing HelloRequest message.
	 */
	private int sendVersionHello() {
		if (options.debug) {
			System.out.println(decodeText(""));
		}
		return sendHandshakeRecord(0, new byte[4], 0, 0, true);
	} // sendVersionHello()

	/**
	 * Outgoing hello reply carrying the version, random, session id and chosen cipher suite.
	 */
	private int sendClientHello(final byte sessionLength, final short cipherSuite) {

		if (options.debug) {
			System.out.println(decodeText(""));
			System.out.println(new StringBuffer(decodeText("")).append(version >>> 8).append("") //$NON-NLS-1$//$NON-NLS-2$
					.append((byte) version).toString());
			System.out.println(CipherSuites.suiteName(cipherSuite));
		}

		initClientRandom();
		int sessionLen;
		final int cliHloSz = 38 + (sessionLen = (session.sessionId != null) ? session.sessionId.length : 0);
		final int bfl = appendToBuffer(null, 0, 4 + cliHloSz);
		final byte[] infin;
		ByteUtil.writeShort(version, infin = buffer, bfl + 4);
		System.arraycopy(randoms[1], 0, infin, bfl + 6, 32);
		final byte idLength = (byte) sessionLen;
		infin[(bfl + 39) - 1] = idLength;
		if (0 != idLength) {
			System.arraycopy(session.sessionId, 0, infin, bfl + 39, sessionLen);
		}
		ByteUtil.writeShort(cipherSuite, infin, (bfl + 39) + sessionLen);
		return sendHandshakeRecord(2, infin, bfl, cliHloSz, false);
	} // sendClientHello()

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
	private int sendCertificates2() {

		if (options.debug) {
			System.out.println(decodeText(""));
		}

		int totalCertLen = 0, p, sq;
		byte[] oE;
		p = appendToBuffer(null, 0, 9);
		if ((SslConnection.suiteFlags(session.cipherSuite) & 0xf00) == 256) {
			ByteUtil.writeNumber(131330, buffer, p + 4, 3);
		} else {
			ByteUtil.writeShort(session.localCertificate.keyType == 1 ? 257 : 258, buffer, p + 4);
			--bufferLength;
		}
		int in = 0;
		for (; in < options.authorityCount; in++) {
			if ((oE = options.authorities[in].encodedName()) != null) {
				totalCertLen += oE.length + 2;
				sq = appendToBuffer(null, 0, 2);
				ByteUtil.writeShort(oE.length, buffer, sq);
				appendToBuffer(oE, 0, oE.length);
			}
		}
		if (totalCertLen == 0) {
			// no configured authorities: name the local certificate chain instead
			Certificate2 sE = session.localCertificate;
			do {
				sq = bufferLength;
				appendToBuffer(sE.encoded, sE.subjectOffset - 2, sE.subjectLength + 2);
				totalCertLen += sE.subjectLength + 2;
				ByteUtil.writeShort(sE.subjectLength, buffer, sq);
				if (sE == sE.issuer)
					break;
			} while ((sE = sE.issuer) != null);
		}
		ByteUtil.writeShort(totalCertLen, buffer, bufferLength - totalCertLen - 2);
		return sendHandshakeRecord(13, buffer, p, bufferLength - p - 4, false);
	} // sendCertificates2()

	ClientHandshake(final SslSocket s, boolean evil, final CipherSuites options, final boolean unpatched)
			throws IOException, SslException {
		connect(s, evil, 1, options, unpatched);
	} // ClientHandshake()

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

} // class ClientHandshake

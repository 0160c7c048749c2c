/*
 * Runs the client side of an SSL handshake on top of the SslConnection base class, in both the
 * v3/TLS record format and the older v2 format. startHandshake sets up or looks up a session and
 * sends a client hello. processHandshake then dispatches each incoming message by type, but only
 * when that message's bit is set in pendingFlags. Each handler resets pendingFlags to name the
 * messages it will accept next, so handlers run in a fixed order. Handlers share the buffer,
 * numbers, randoms and session fields of the base class. A return of 0 means continue; other
 * values are alert-style codes or -1.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.math.BigInteger;

class ClientHandshake extends SslConnection {
	// handshake states
	static final int EXPECT_CERTIFICATE_REQUEST = 32;
	static final int EXPECT_HELLO_REQUEST = 64;
	static final int EXPECT_SERVER_HELLO_DONE = 128;
	/**
	 * Passed to every session lookup and every new Session, along with peerAddress.
	 */
	private int peerPort;
	/**
	 * Set only by handleCertificateRequest; handleServerHelloDone reads it to decide whether a
	 * client certificate, an empty certificate message or an alert must be sent.
	 */
	private boolean certificateRequested;

	/**
	 * A renegotiation call (non-null options) does nothing and returns 0 unless pendingFlags is
	 * exactly EXPECT_HELLO_REQUEST; a null argument keeps the current options.
	 */
	synchronized int startHandshake(CipherSuites options) {
		if (options != null && pendingFlags != EXPECT_HELLO_REQUEST)
			return 0;
		state = STATE_HANDSHAKE;
		// Bit 2 admits the server hello in both record formats.
		pendingFlags = 2;
		if (options != null) {
			this.options = options;
			// The old session is released before the lookup, so the lookup below runs with the new
			// options.
			Session.release(session, this, true);
		}
		// A looked-up session that already has an id makes sendClientHello offer it for
		// resumption.
		session = Session.lookup(this.options, peerAddress, peerPort,
				this.options.timeouts[1]);
		return sendClientHello();
	}

	/**
	 * Ignores level and description and returns 40 for every alert.
	 */
	int handleAlert(int level, int description) {
		if (options.debug)
			System.out.println(decode(""));
		return 40;
	}

	/**
	 * recordFormat 0 selects the v2 message numbers; any other value selects v3. A v2 message that
	 * is unexpected or fails yields -1, and an unexpected v3 message yields 10.
	 */
	int processHandshake(byte data[], byte messageType, int offset, int length, int recordFormat) {
		if (options.debug)
			// debug print informational message
			System.out.println(
					new StringBuffer(decode("")).append(recordFormat == 0 ? 2 : 3)
							.append(decode("")).append(messageType).toString());

		// version 2 records
		if (recordFormat == 0) {
			// Exceptions thrown by v2 handlers, for example from reading past a short record, are
			// swallowed and end in the -1 below.
			try {
				switch (messageType) {
					case 4:
						if ((2 & pendingFlags) != 0)
							return handleV2ServerHello(data, offset, length);
						break;
					case 5:
						if ((4 & pendingFlags) != 0)
							return handleV2ServerVerify(data, offset, length);
						break;
					case 6:
						if ((EXPECT_FINISHED & pendingFlags) != 0)
							return handleV2ServerFinished(data, offset, length);
						break;
					case 7:
						if ((EXPECT_CERTIFICATE_REQUEST & pendingFlags) != 0)
							return handleV2RequestCertificate(data, offset, length);
						break;

					default:
							break;
				}
			} catch (Throwable ignored) {
			}
			return -1;
		}
		// version 3 records
		switch (messageType) {
			case 2:
				if ((2 & pendingFlags) != 0)
					return handleServerHello(data, offset, length);
				break;
			case 11:
				// Mask 5 accepts a certificate under bit 4, which handleServerHello sets for
				// suites with certificate key types, or under bit 1.
				if ((5 & pendingFlags) != 0)
					return handleServerCertificate(data, offset, length);
				break;
			case 13:
				if ((EXPECT_CERTIFICATE_REQUEST & pendingFlags) != 0)
					return handleCertificateRequest(data, offset, length);
				break;
			case 12:
				// Mask 9 accepts key exchange under bit 8, which is set for anonymous suites and
				// also inside the 40 and 168 values set after a certificate.
				if ((9 & pendingFlags) != 0)
					return handleServerKeyExchange(data, offset, length);
				break;
			// server hello done
			case 14:
				if ((EXPECT_SERVER_HELLO_DONE & pendingFlags) != 0)
					return handleServerHelloDone(data, offset, length);
				break;
			case 20:
				if ((EXPECT_FINISHED & pendingFlags) != 0)
					return receiveFinished(data, offset, length);
				break;
			// hello request
			case 0:
				if (options.debug)
					System.out.println(decode(""));
				// A hello request only resets the reader while the flag is set; otherwise it is
				// ignored, and 0 is returned in both cases.
				if ((EXPECT_HELLO_REQUEST & pendingFlags) != 0)
					try {
						reader.setOptions(null);
					} catch (Exception e) {
					}
				return 0;

			default:
				break;
		}
		return 10;
	}

	// server sent key parameters, optionally signed
	private int handleServerKeyExchange(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		// Skips the 4-byte handshake header.
		int remaining = length - 4;
		int pos = offset + 4;
		int count = 0;
		numbers = new BigInteger[3];
		// Suites of the 256 kind carry two numbers, which sendClientKeyExchange uses as an RSA
		// key; all others carry three, used as DH p, g and the server value.
		int expected = (suiteFlags(session.cipherSuite) & 3840) == 256 ? 2 : 3;
		int size;
		// Each number has a 2-byte length prefix. A zero length, or fewer than 3 bytes left, ends
		// the loop before the expected count is reached and leads to 47.
		while (remaining >= 3 && (size = ByteUtil.readShort(data, pos)) != 0) {
			byte value[];
			System.arraycopy(data, pos + 2, value = new byte[size], 0, size);
			numbers[count] = new BigInteger(1, value);
			pos += 2 + size;
			remaining -= 2 + size;
			if (++count >= expected)
				break;
		}
		if (count == expected) {
			// Counts only the parameter bytes, which are what keyExchangeHash covers.
			int paramsLength = length - 4 - remaining;
			// -3 can match neither remaining nor remaining-2 when a certificate is present but 2
			// or fewer bytes are left, so that case fails with 47.
			int signatureLength = -3;
			Certificate2 cert;
			if ((cert = session.peerCertificate) == null)
				signatureLength = 0;
			else if (remaining > 2)
				signatureLength = cert.keyType == 1 ? cert.keyLength
						: data[pos] == 48 ? remaining : remaining - 2;
			// signature preceded by its length
			if (signatureLength == remaining - 2) {
				remaining = ByteUtil.readShort(data, pos);
				pos += 2;
			}
			if (signatureLength == remaining) {
				// With flag 4096, a first number over 512 bits is refused with 40.
				if ((suiteFlags(session.cipherSuite) & 4096) == 0 || numbers[0].bitLength() <= 512) {
					if (cert != null) {
						try {
							byte hash[] = keyExchangeHash(data, offset + 4, paramsLength, null, 0,
									cert.keyType == 1);
							if (cert.verifySignature(hash, 0, hash.length, cert.keyType == 0 ? 0 : Certificate2.FLAG_SIGN_ALG,
									data, pos, remaining))
								cert = null;
						} catch (Exception e) {
							error = e;
						}
					}
					if (cert == null) {
						appendToBuffer(data, offset, length);
						// Keeps only a pending certificate-request bit and adds server-hello-done.
						pendingFlags = pendingFlags & EXPECT_CERTIFICATE_REQUEST | EXPECT_SERVER_HELLO_DONE;
						return 0;
					}
				}
				return 40;
			}
		}
		return 47;
	}

	// server sent done message
	private int handleServerHelloDone(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		appendToBuffer(data, offset, length);
		// The order below matters: client certificate, key exchange, certificate verify (only with
		// a local certificate), key derivation, and finally Finished.
		if (certificateRequested)
			if (session.localCertificate == null) {
				// With nothing to send, version 769 (0x0301) sends a 7-byte certificate message,
				// and other versions send alert level 1, description 41.
				if ((version == 769 ? sendHandshakeRecord(11, buffer, appendToBuffer(null, 0, 7), 3, false)
						: sendAlert(1, 41)) != 0)
					return -1;
			} else {
				int result;
				if ((result = sendCertificates()) != 0)
					return result;
			}
		int exchangeResult;
		if ((exchangeResult = sendClientKeyExchange()) != 0)
			return exchangeResult;
		int verifyResult;
		if (session.localCertificate != null && (verifyResult = sendCertificateVerify()) != 0)
			return verifyResult;
		deriveKeys();
		// After Finished is sent, only change cipher spec is accepted.
		pendingFlags = EXPECT_CHANGE_CIPHER_SPEC;
		return sendFinished(true);
	}

	// processes the server certificate
	private int handleServerCertificate(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		int result;
		if ((result = receiveCertificates(data, offset, length)) != 0)
			return result;
		Certificate2 cert = session.peerCertificate;
		int code = suiteFlags(session.cipherSuite);
		// The upper 16 bits hold up to two certificate key-type bytes, checked low byte first.
		// Example: 0x0201 tries type 1, then type 2.
		int types = code >>> 16;
		int match = 0;
		do {
			if ((types & 127) == 1 && cert.keyType == 1) {
				match = 1;
				// match 2 means an RSA-kind suite whose certificate key can be used directly. The
				// server key exchange then becomes optional: 168 = 128|32|8 also allows server
				// hello done. match 1 gives 40 = 32|8, which requires the key exchange.
				if ((code & 3840) == 256)
					if ((code & 4096) == 0 || cert.keyLength <= 64)
						match = 2;
				break;
			}
			if ((types & 127) == 2 && cert.keyType == 0) {
				match = 1;
				break;
			}
		} while ((types >>>= 8) != 0);
		if (match != 0) {
			pendingFlags = match == 1 ? 40 : 168;
			appendToBuffer(data, offset, length);
			return 0;
		} else
			return 47;
	}

	// processes the server's certificate request
	private int handleCertificateRequest(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		if (session.peerCertificate == null)
			return 40;
		int code = suiteFlags(session.cipherSuite);
		int typeCount;
		int namesLength;
		int namesStart;
		// Layout: 4-byte header, a type count, the types, a 2-byte names length, then the names,
		// so namesLength = length - typeCount - 7. Example: length 12 and two types give 3,
		// checked against the short at offset+7.
		if ((typeCount = data[offset + 4] & 255) > 0
				&& (namesLength = length - typeCount - 7) >= 0
				&& ByteUtil.readShort(data, namesStart = offset + typeCount + 5) == namesLength) {
			int index = 0;
			do {
				byte type = data[offset + index + 5];
				// Only suites of kind 256 (type 1 or 2) or kind 768 (type matching the server
				// certificate's key type) pass; every other kind returns 47.
				if (((code & 3840) != 256 || type != 1 && type != 2)
						&& ((code & 3840) != 768 || (session.peerCertificate.keyType != 1 || type != 1)
								&& (session.peerCertificate.keyType != 0 || type != 2)))
					return 47;
				try {
					// Types are tried in order and the first certificate found wins. If none is
					// found after the last type, the request is still accepted with
					// localCertificate null.
					if ((session.localCertificate = options.findCertificate(peerCorrelator, data, namesStart + 2,
							namesLength, type == 1 ? 1 : 0, (code & 4096) != 0)) == null)
						if (++index < typeCount)
							continue;
				} catch (Exception e) {
					error = e;
					return 40;
				}
				certificateRequested = true;
				pendingFlags = EXPECT_SERVER_HELLO_DONE;
				appendToBuffer(data, offset, length);
				return 0;
			} while (true);
		} else
			return 47;
	}

	// client processes hello signal from server
	private int handleServerHello(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		int idStart = 0;
		byte idLength = 0;
		byte compression = 0;
		short suite = -1;
		// 39 = 4 header + 2 version + 32 random + 1 id-length byte. The session id is read only
		// when length - 42 equals the id length, leaving 3 bytes for suite and compression.
		// Example: a 32-byte id needs length 74.
		if (length >= 39) {
			int serverVersion = ByteUtil.readShort(data, offset + 4);
			// pending 0 marks the first hello on this link: the server may lower the offered
			// version but not raise it. On renegotiation the version must stay the same.
			if (pending == 0) {
				pending = version;
				if (serverVersion > version || version < 768)
					return 47;
				if (!options.ssl30Enabled && serverVersion == 768)
					return 40;
				version = serverVersion;
			} else if (pending != serverVersion)
				return 40;
			// The first 4 random bytes, read as unsigned seconds, become milliseconds for the
			// server time check.
			options.checkServerTime(peerCorrelator, (ByteUtil.readNumber(data, offset + 6, 4) & 4294967295L) * 1000L);
			setPeerRandom(data, offset + 6, 32);
			if ((idLength = data[(idStart = offset + 39) - 1]) >= 0 && idLength <= 32
					&& length - 42 == idLength) {
				suite = (short) ByteUtil.readShort(data, idStart + idLength);
				compression = data[idStart + idLength + 2];
			}
		}
		if (suite == -1)
			return 47;
		if (options.debug) {
			System.out.println(new StringBuffer(decode(""))
					.append(version >>> 8).append("").append((byte) version).toString());
			System.out.println(CipherSuites.suiteName(suite));
		}
		// buffer server hello record
		appendToBuffer(data, offset, length);
		int code = suiteFlags(suite);
		try {
			// old session still intact
			if (session.sessionId != null) {
				// A different or missing echoed id means the server chose not to resume.
				if (session.sessionId.length != idLength
						|| !ByteUtil.regionEquals(data, idStart, session.sessionId, 0, idLength)) {
					// server did not resume: start a new session
					Session.release(session, this, false);
					session = new Session(options.sessionCache, peerAddress,
							peerPort, options.timeouts[1]);
				} else if (suite != session.cipherSuite
						|| compression != 0
						|| ((code & -65536) == 0 && !options.allowsAnonymous(peerCorrelator)))
					return 40;
				else {
					// resume the session
					deriveKeys();
					pendingFlags = EXPECT_CHANGE_CIPHER_SPEC;
					return 0;
				}
			}
			// set new session
			session.sessionId = new byte[idLength];
			System.arraycopy(data, idStart, session.sessionId, 0, idLength);
			session.protocolVersion = version;
			short suites[] = options.cipherSuites;
			int index;
			// The chosen suite must be one this client offered; otherwise 40.
			for (index = 0; index < suites.length
					&& suites[index] != suite; index++)
				;
			if (index == suites.length)
				return 40;
			session.cipherSuite = suite;
			if (compression != 0)
				return 40;
			if (!options.acceptSession(peerCorrelator, session))
				return 40;
			if ((code & -65536) != 0 || options.allowsAnonymous(peerCorrelator)) {
				// Bit 4 expects a server certificate next, and bit 8 expects a key exchange with
				// no certificate.
				pendingFlags = (code & -65536) != 0 ? 4 : 8;
				return 0;
			} else
				return 40;
		} catch (Exception e) {
			error = e;
		}
		return 40;
	}

	// client sends connection handshake header
	private int sendClientHello() {
		if (options.debug)
			System.out.println(decode(""));
		short suites[] = options.cipherSuites;
		int idLength = session.sessionId == null ? 0 : session.sessionId.length;
		// An established version is kept and also stored in pending, which makes handleServerHello
		// require the same version back.
		if (version != 0)
			pending = version;
		// select protocol version to use for link
		else if ((version = idLength != 0 ? session.protocolVersion : options.maxVersion()) == 0)
			return -1;
		if (options.debug) {
			System.out.println(new StringBuffer(decode(""))
					.append(version >>> 8).append("").append((byte) version).toString());
			for (int index = 0; index < suites.length; index++) {
				System.out.println(CipherSuites.suiteName(suites[index]));
			}
		}
		// A v2-compatible hello is used while the session's protocol version is at most 512.
		if (options.tls20Enabled && session.protocolVersion <= 512) {
			if (options.debug)
				System.out.println(decode(""));
			// SSLv2-compatible client hello:
			// (msg-type)(version)(cipher-specs-length)(session-id-length)(challenge-length)
			// (cipher-specs)(session-id)(challenge)
			int suitesLength;
			appendToBuffer(null, 0, 31 + (suitesLength = 3 * suites.length) + idLength);
			byte hello[] = buffer;
			hello[0] = 1;
			ByteUtil.writeShort(version, hello, 1);
			int pos = 9;
			for (int index = 0; index < suites.length; index++) {
				int v2Suite = 0;
				short suite;
				// Suites 4 and 3 also get a matching 3-byte v2 cipher kind before their own entry,
				// which adds 3 to suitesLength. Example: three suites including 4 give 9 + 3 = 12.
				if ((suite = suites[index]) == 4)
					v2Suite = 65664;
				else if (suite == 3)
					v2Suite = 131200;
				// prepend the matching version 2 cipher kind
				if (v2Suite != 0) {
					ByteUtil.writeNumber(v2Suite, hello, pos, 3);
					pos += 3;
					suitesLength += 3;
				}
				// A v3 suite goes into the last two bytes of its 3-byte slot.
				ByteUtil.writeShort(suite, hello, pos + 1);
				pos += 3;
			}
			ByteUtil.writeShort(suitesLength, hello, 3);
			ByteUtil.writeShort(idLength, hello, 5);
			if (idLength != 0) {
				System.arraycopy(session.sessionId, 0, hello, pos, idLength);
				pos += idLength;
			}
			// Only bytes 16 to 31 of randoms[0] are filled. That half is the 16-byte challenge,
			// which handleV2ServerVerify and the v2 key derivation read back.
			ByteUtil.fillRandom(randoms[0] = new byte[32], 16, 16);
			ByteUtil.writeShort(16, hello, 7);
			System.arraycopy(randoms[0], 16, hello, pos, 16);
			// deliver hello msg
			bufferLength = pos + 16;
			return sendV2Record(hello, 0, bufferLength, true);
		} else {
			if (options.debug)
				System.out.println(decode(""));
			initLocalRandom();
			// 43 = 4 header + 2 version + 32 random + 1 id length + 2 suites length + 1
			// compression count + 1 method byte.
			appendToBuffer(null, 0, 43 + idLength + 2 * suites.length);
			byte hello[] = buffer;
			ByteUtil.writeShort(version, hello, 4);
			System.arraycopy(randoms[0], 0, hello, 6, 32);
			// set session id length
			if ((hello[38] = (byte) idLength) != 0)
				System.arraycopy(session.sessionId, 0, hello, 39, idLength);
			int pos = 39 + idLength;
			ByteUtil.writeShort(2 * suites.length, hello, pos);
			int index = 0;
			// The do-while writes a first suite unconditionally, so options.cipherSuites must not
			// be empty.
			do {
				pos += 2;
				ByteUtil.writeShort(suites[index], hello, pos);
				index++;
			} while (index < suites.length);
			// one compression method
			hello[pos + 2] = 1;
			return sendHandshakeRecord(1, hello, 0, bufferLength - 4, true);
		}
	}

	private int sendCertificateVerify() {
		if (options.debug)
			System.out.println(decode(""));
		// keyType 1 selects the hash variant that matches the key.
		byte hash[] = handshakeHash(null, null, 0, session.localCertificate.keyType == 1);
		try {
			int start;
			byte sig[] = session.localCertificate.generateSignature(hash, 0, hash.length, 0);
			// The signature follows the 4-byte header behind a 2-byte length.
			ByteUtil.writeShort(sig.length, buffer, (start = appendToBuffer(null, 0, sig.length + 6)) + 4);
			System.arraycopy(sig, 0, buffer, start + 6, sig.length);
			return sendHandshakeRecord(15, buffer, start, sig.length + 2, false);
		} catch (Exception e) {
			error = e;
			return 40;
		}
	}

	private int sendClientKeyExchange() {
		if (options.debug)
			System.out.println(decode(""));
		byte premasterSecret[] = null;
		byte exchangeData[] = null;
		int lengthBytes = 0;
		// RSA-kind: a 48-byte premaster secret (version plus 46 random bytes) is encrypted with
		// the server's key-exchange numbers if present, else with the certificate key. Only
		// version 769 adds a 2-byte length prefix.
		if ((suiteFlags(session.cipherSuite) & 3840) == 256) {
			premasterSecret = new byte[48];
			ByteUtil.writeShort(version, premasterSecret, 0);
			ByteUtil.fillRandom(premasterSecret, 2, 46);

			exchangeData = ByteUtil.rsaTransform(true, 2, numbers == null ? session.peerCertificate.publicKeyValues
					: numbers, premasterSecret, 0, 48);
			if (version == 769)
				lengthBytes = 2;
		}
		else {
			// DH kind: the client value clientValues[2] is sent, and the shared secret is computed
			// with the server value numbers[2].
			BigInteger clientValues[] = ByteUtil.generateDhParams(numbers[0],
					numbers[1], 0, (session.cipherSuite & 65280) == 65280);
			if (clientValues != null) {
				exchangeData = clientValues[2].toByteArray();
				lengthBytes = 2;
				premasterSecret = ByteUtil.dhAgree(clientValues, numbers[2], false);
			}
		}
		int start = appendToBuffer(null, 0, 4 + lengthBytes + exchangeData.length);
		int pos = start + 4;
		if (lengthBytes != 0) {
			ByteUtil.writeShort(exchangeData.length, buffer, pos);
			pos += 2;
		}
		System.arraycopy(exchangeData, 0, buffer, pos, exchangeData.length);
		if (options.debug)
			System.out.println(decode("") + premasterSecret.length);
		// Clears the server numbers so a later handshake cannot reuse them.
		numbers = null;
		if (sendHandshakeRecord(16, buffer, start, exchangeData.length + lengthBytes,
				lengthBytes > 2) != 0)
			return -1;
		// The 48-byte master secret comes from the premaster secret and both randoms, client
		// random first.
		session.masterSecret = prf(premasterSecret, 4,
				randoms[0], randoms[1], 48, 0);
		return 0;
	}

	ClientHandshake(SslSocket socket, boolean resumable, CipherSuites options, int peerPort, boolean blocking)
			throws IOException, SslException {
		// Set before connect runs, so the port is available to session handling from the start.
		this.peerPort = peerPort;
		connect(socket, resumable, 0, options, blocking);
	}

	private int handleV2ServerHello(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		int pos = offset + 11;
		short suite = 0;
		int v2Suite = 0;
		// Fields: session-id-hit at +1, version at +3 (must be 2), certificate length at +5,
		// cipher-specs length at +7, connection-id length at +9, and data from +11.
		if (length > 11 && ByteUtil.readShort(data, offset + 3) == 2
				&& options.tls20Enabled) {
			byte reply[];
			if (data[offset + 1] == 0) {
				// no session hit: start a new session
				if (session.sessionId != null) {
					Session.release(session, this, false);
					session = new Session(options.sessionCache, peerAddress,
							peerPort, options.timeouts[1]);
				}
				int certLength;
				byte leaf[];
				System.arraycopy(data, pos, leaf = new byte[certLength = ByteUtil.readShort(data, offset + 5)],
						0, certLength);
				Certificate2 cert;
				try {
					cert = new Certificate2(leaf, null);
					if (!options.verifyCertChain(peerCorrelator, cert))
						return 4;
				} catch (Exception e) {
					error = e;
					return 4;
				}
				int suitesStart = pos + certLength;
				short suites[] = options.cipherSuites;
				pos = suitesStart + ByteUtil.readShort(data, offset + 7);
				// pick the first own suite that the server offers as a version 2 cipher kind
				search: for (int index = 0; index < suites.length; index++) {
					short candidate;
					if ((candidate = suites[index]) == 4 || candidate == 3) {
						for (int at = suitesStart; at + 3 <= pos; at += 3) {
							v2Suite = ByteUtil.readNumber(data, at, 3);
							if (candidate == 4 && v2Suite == 65664 || candidate == 3 && v2Suite == 131200) {
								suite = candidate;
								break search;
							}
						}
					}
				}
				// 1 is returned when the server offers no usable kind.
				if ((session.cipherSuite = suite) == 0)
					return 1;
				pending = version;
				version = 512;
				session.protocolVersion = 512;
				if (options.debug)
					System.out.println(decode(""));
				// client master key; export suites send 11 bytes of the key in clear
				int clearLength;
				// Odd suites (3) send 11 master-key bytes in clear. Example: suite 3 with
				// keyLength 128 gives 10 + 11 + 128 = 149 bytes, with 5 key bytes encrypted.
				int messageLength = 10 + (clearLength = (suite & 1) * 11) + cert.keyLength;
				reply = new byte[messageLength];
				reply[0] = 2;
				ByteUtil.writeNumber(v2Suite, reply, 1, 3);
				ByteUtil.writeShort(clearLength, reply, 4);
				ByteUtil.writeShort(cert.keyLength, reply, 6);
				byte masterKey[] = session.masterSecret = new byte[16];
				ByteUtil.fillRandom(masterKey, 0, 16);
				if (clearLength != 0)
					System.arraycopy(masterKey, 0, reply, 10, 16);
				session.peerCertificate = cert;
				byte content[] = ByteUtil.rsaTransform(true, 2, cert.publicKeyValues,
						masterKey, clearLength, 16 - clearLength);
				System.arraycopy(content, 0, reply, clearLength + 10,
						content.length);
				if (sendV2Record(reply, 0, messageLength, false) != 0)
					return -1;
			} else {
				if (session.sessionId == null)
					return -1;
				reply = new byte[33];
			}
			if (options.debug)
				System.out.println(decode(""));
			int idLength;
			System.arraycopy(data, pos, randoms[1] = new byte[idLength = ByteUtil.readShort(data, offset + 9)],
					0, idLength);
			// key material: master key, '0' or '1', challenge, connection id
			byte keyData[];
			// Key input: 16-byte master key, a '0' or '1' byte, the 16-byte challenge, then the
			// connection id. MD5 with '0' gives the read key and with '1' the write key; a 16-byte
			// id makes a 49-byte input.
			System.arraycopy(session.masterSecret, 0, keyData = new byte[33 + randoms[1].length], 0, 16);
			System.arraycopy(randoms[0], 16, keyData, 17, 16);
			System.arraycopy(randoms[1], 0, keyData, 33, randoms[1].length);
			ByteUtil.md5Init(innerDigest = new int[86]);
			keyData[16] = '0';
			byte readKey[];
			ByteUtil.md5(innerDigest, keyData, 0, keyData.length, readKey = new byte[16], 0);
			reader.setKey(readKey);
			keyData[16] = '1';
			byte writeKey[];
			ByteUtil.md5(innerDigest, keyData, 0, keyData.length, writeKey = new byte[16], 0);
			writer.setKey(writeKey);
			// Client finished (type 3) echoes the connection id, and bit 4 then awaits server
			// verify.
			reply[0] = 3;
			int idSize;
			System.arraycopy(randoms[1], 0, reply, 1, idSize = randoms[1].length);
			pendingFlags = 4;
			return sendV2Record(reply, 0, idSize + 1, true);
		}
		return -1;
	}

	// checks the challenge echoed by the server
	private int handleV2ServerVerify(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		// Set before the check, so the next message is judged by mask 48 even when this returns
		// -1.
		pendingFlags = 48;
		// The body must be exactly the 16-byte challenge half of randoms[0].
		if (length - 1 == 16
			&& ByteUtil.regionEquals(data, offset + 1, randoms[0], 16, 16))
			return 0;
		return -1;
	}

	// server concluded all signals for handshake
	private int handleV2ServerFinished(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		// The server's session id is the body after the type byte.
		System.arraycopy(data, offset + 1, session.sessionId = new byte[length - 1],
				0, length - 1);
		// complete handshake process
		try {
			if (!options.handleSessionMessage(peerCorrelator, pendingSession = session, session.masterSecret))
				return -1;
		} catch (Exception e) {
			error = e;
			return -1;
		}
		state = STATE_OPEN;
		writer.setTimeout(0L);
		reader.setTimeout(options.timeouts[0]);
		// notify cycle
		if (!blocking && pendingNotify) {
			notifyAll();
			pendingNotify = false;
			try {
				wait();
			} catch (InterruptedException ie) {
			}
		}
		Session.register(session, this);
		clearHandshake();
		return 0;
	}

	private int handleV2RequestCertificate(byte data[], int offset, int length) {
		if (options.debug)
			System.out.println(decode(""));
		// A v2 certificate request is not served: the flags move to EXPECT_FINISHED and -1 ends
		// the handshake.
		pendingFlags = EXPECT_FINISHED;
		return -1;
	}

	/**
	 * XORs each character with one of five constants picked by its position mod 5; positions 4 mod
	 * 5 take the default branch.
	 */
	private static String decode(String text) {
		char charArray[] = text.toCharArray();
		int seek = 0;
		while (seek < charArray.length) {
			int alen = (int) charArray[seek];
			switch (seek % 5) {
				default:
					alen ^= 57;
					break;

				case 0:
					alen ^= 104;
					break;

				case 1: // '\001'
					alen ^= 101;
					break;

				case 2: // '\002'
					alen ^= 45;
					break;

				case 3: // '\003'
					alen ^= 47;
					break;
			}
			charArray[seek] = (char) alen;
			seek++;
		}

		return new String(charArray);
	}
}

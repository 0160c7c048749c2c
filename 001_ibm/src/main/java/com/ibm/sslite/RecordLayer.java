/*
 * Frames, protects and unframes records over a pair of streams, with one instance per direction. A
 * writing instance buffers outgoing bytes into fragments of at most 8192, then appends a MAC,
 * pads, encrypts and prefixes a header. A reading instance parses headers, decrypts, checks the
 * MAC, and either hands application data to read() or passes other records to the session. Before
 * initKeys or setKey runs, macLength and cipherType are zero and records travel unprotected. On
 * the reading side either a daemon thread runs readRecord and hands results to read() through
 * bufferedLength under this object's monitor, or, in synchronous mode, read() calls readRecord
 * itself.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

class RecordLayer implements Runnable {

	/**
	 * Plaintext starts here. The five header bytes sit just before it at HEADER_OFFSET, and
	 * computeMac builds the sequence-number prefix of the MAC input in the bytes before the
	 * header.
	 */
	static final int DATA_OFFSET = 77;

	static final int HEADER_OFFSET = 72;

	static final int MAX_FRAGMENT = 8192;

	// socket connection
	SslConnection session;

	InputStream input;

	OutputStream output;

	// record streams
	private RecordOutputStream writer;

	private RecordInputStream reader;

	// reader thread
	private Thread thread;

	// signals
	private boolean closed, rehandshakeScheduled, ready, synchronous;

	private int errorCode;

	// fragment data
	private int macLength, cipherType;

	/**
	 * Usable bytes after DATA_OFFSET in buf; it starts matching the initial allocation and is
	 * raised whenever buf is reallocated for a longer record.
	 */
	private int bufferCapacity = 10240;

	/**
	 * Writing side: plaintext bytes queued after DATA_OFFSET. Reading side: end index of the
	 * current record in buf, so a 100-byte record gives 177; zero means nothing is buffered.
	 */
	private int bufferedLength;

	private int pendingType;

	/**
	 * Bytes already read by an earlier readWithTimeout call that returned 0 or threw on timeout,
	 * so a retry continues where it stopped.
	 */
	private int pendingBytes;

	/**
	 * Equals DATA_OFFSET. This lets fallback mode return the five header bytes copied there before
	 * it reads the raw stream.
	 */
	private int readOffset = HEADER_OFFSET + 5;

	/**
	 * Time at which a scheduled rehandshake becomes due; zero means at the next record header.
	 */
	private long deadline;

	// cipher data
	private int keySchedule[];

	/**
	 * workBuffer always aliases buf, and every reallocation updates both. outerPad holds the outer
	 * MAC block followed by 20 bytes for hash output, 84 in all.
	 */
	private byte cipherKey[], iv[], buf[] = new byte[DATA_OFFSET
			+ 10240], workBuffer[] = buf, outerPad[] = new byte[84];

	private int innerState[], outerState[];

	private long sequenceNumber;

	private int spare;

	private boolean headerRead;

	// nonzero on the writing side
	private int encrypting;

	// set when the connection falls back to passing the raw stream through
	boolean failed;

	// non-blocking interface
	boolean nonBlocking;

	private CipherSuites policy;

	/**
	 * A non-null input makes this a reading layer; otherwise it is a writing layer on sink. An
	 * asynchronous reading layer starts a daemon thread running run() at once.
	 */
	RecordLayer(SslConnection connection, OutputStream sink, InputStream input,
			boolean synchronous) throws IOException {
		this.session = connection;
		if (input != null) {
			this.input = input;
			this.reader = new RecordInputStream(this);
			this.synchronous = synchronous;
			if (synchronous) return;
			this.thread = new Thread(this);
			this.thread.setDaemon(true);
			this.thread.start();
		} else {
			this.encrypting = 1;
			this.output = sink;
			this.writer = new RecordOutputStream(this);
		}
	}

	// Fragment wrap code

	void computeMac(int dataLength, byte mac[], int macOffset, int type) {
		// The MAC input is assembled in place before the data: sequence number, type, optional
		// version and length, all ending at DATA_OFFSET. The TLS form starts at 64 and hashes 13
		// header bytes plus the data. The MD5 form without TLS starts at 66 and hashes 11 bytes.
		ByteUtil.writeShort(dataLength, buf, DATA_OFFSET - 2);
		// 0x0301: TLS 1.0
		if (session.version == 769) {
			buf[HEADER_OFFSET + 1] = 3;
			buf[HEADER_OFFSET + 2] = 1;
			buf[HEADER_OFFSET] = (byte) type;
			ByteUtil.putInt((int) (sequenceNumber >>> 32), buf,
					HEADER_OFFSET - 8);
			ByteUtil.putInt((int) sequenceNumber, buf, HEADER_OFFSET - 4);
			if (macLength == 16) {
				// The inner hash continues from the pre-hashed 64-byte inner block and leaves its
				// digest at outerPad[64]. The outer hash then continues from the pre-hashed outer
				// block over that digest.
				ByteUtil.md5(innerState, buf, HEADER_OFFSET - 8, dataLength + 13,
						outerPad, 64);
				ByteUtil.md5(outerState, outerPad, 64, 16, mac, macOffset);
			} else {
				ByteUtil.sha1(innerState, buf, HEADER_OFFSET - 8, dataLength + 13,
						outerPad, 64);
				ByteUtil.sha1(outerState, outerPad, 64, 20, mac, macOffset);
			}
		} else {
			buf[HEADER_OFFSET + 2] = (byte) type;
			ByteUtil.putInt((int) (sequenceNumber >>> 32), buf,
					HEADER_OFFSET - 6);
			ByteUtil.putInt((int) sequenceNumber, buf, HEADER_OFFSET - 2);
			if (macLength == 16) {
				ByteUtil.md5(innerState, buf, HEADER_OFFSET - 6,
						dataLength + 11, outerPad, 64);
				ByteUtil.md5(outerState, outerPad, 64, 16, mac, macOffset);
			} else {
				// The first block was hashed in initKeys with zeros standing where the high four
				// sequence bytes go, so hashing begins at the low four bytes. The outer hash runs
				// fully here over secret, pad and the inner digest placed at outerPad[60], 80
				// bytes.
				ByteUtil.sha1(innerState, buf, HEADER_OFFSET - 2, dataLength + 7,
						outerPad, 60);
				ByteUtil.sha1(outerState, outerPad, 0, 80, mac, macOffset);
			}
		}
		// Every MAC computation consumes one sequence number, so reads and writes must each call
		// this exactly once per record.
		sequenceNumber += 1;
	}

	// encrypts when writing; when reading, decrypts and returns the length
	// without the block padding, or -1 if the padding is malformed
	private int applyCipher(int length) {
		if (cipherType == 16) {
			ByteUtil.rc4(cipherKey, buf, DATA_OFFSET, length, buf, DATA_OFFSET);
		} else if (encrypting != 0) {
			// Pads to the next multiple of 8 with padding+1 bytes of value padding. For example,
			// length 21 gives end 24 and three bytes of 2, while length 24 gives end 32 and eight
			// bytes of 7.
			int end = (length + 8) & ~7;
			int padding = end - length - 1;
			do {
				buf[DATA_OFFSET + length] = (byte) padding;
			} while (++length < end);
			if ((cipherType == 48)
					|| (cipherType == 80))
				ByteUtil.desCbc(true, keySchedule, iv, buf, DATA_OFFSET, length,
						buf, DATA_OFFSET);
			else if (cipherType == 32)
				ByteUtil.rc2Cbc(true, keySchedule, iv, buf, DATA_OFFSET, length, buf,
						DATA_OFFSET);
		} else {
			// Reading side: a block cipher text must be a non-empty multiple of 8.
			if ((length == 0) || ((length & 7) != 0)) return -1;
			if ((cipherType == 48)
					|| (cipherType == 80))
				ByteUtil.desCbc(false, keySchedule, iv, buf, DATA_OFFSET, length,
						buf, DATA_OFFSET);
			else if (cipherType == 32)
				ByteUtil.rc2Cbc(false, keySchedule, iv, buf, DATA_OFFSET, length,
						buf, DATA_OFFSET);
			int padding = buf[DATA_OFFSET - 1 + length] & 0xff;
			int end = length - padding - 1;
			// The remaining plaintext must still hold a full MAC.
			if (end < macLength) return -1;
			if (session.version == 769) {
				// OR-ing the differences checks every padding byte without stopping at the first
				// mismatch. The other protocol version only bounds the padding length.
				int mismatch = 0;
				for (int i = end; i < length - 1; i++)
					mismatch |= (buf[DATA_OFFSET + i] & 0xff) ^ padding;
				if (mismatch != 0) return -1;
			} else if (padding >= 8) return -1;
			return end;
		}
		return length;
	}

	void initKeys(byte macSecret[], byte dataKey[], byte vector[]) {
		// The high nibble of the suite flags selects the cipher (16 stream, 32 and 48/80 block),
		// and a low nibble of 1 selects a 16-byte MD5 MAC over a 20-byte SHA-1 MAC.
		int flags = SslConnection.suiteFlags(session.session.cipherSuite);
		cipherType = flags & 0xf0;
		if (cipherType == 16) {
			cipherKey = ByteUtil.rc4Key(dataKey, 0, dataKey.length);
		} else if ((cipherType == 48)
				|| (cipherType == 80)) {
			keySchedule = ByteUtil.desKeySchedule(encrypting != 0, dataKey, 0, dataKey.length);
		} else if (cipherType == 32) {
			keySchedule = ByteUtil.rc2KeySchedule(encrypting != 0, dataKey, 0, dataKey.length, dataKey.length*8);
		}
		iv = vector;
		macLength = (flags & 0xf) == 1 ? 16 : 20;
		int i = 0;
		// Builds the 64-byte inner block in buf[0..63] and the outer block in outerPad: the
		// secret, XORed with 0x36 or 0x5c under TLS, followed by pad bytes. Each block is then
		// hashed once so computeMac can continue from the saved state.
		System.arraycopy(SslConnection.PAD_1, 0, buf, macLength, 48);
		System.arraycopy(SslConnection.PAD_2, 0, outerPad, macLength, 48);
		boolean tls = session.version == 769;
		while (true) {
			byte b = macSecret[i];
			buf[i] = (byte) (tls ? (0x36 ^ b) : b);
			outerPad[i] = (byte) (tls ? (0x5c ^ b) : b);
			if (++i == macLength) break;
		}
		if (macLength == 16) {
			ByteUtil.md5(ByteUtil.md5Init(innerState = new int[21]), buf, 0, 64, null, 0);
			ByteUtil.md5(ByteUtil.md5Init(outerState = new int[21]), outerPad, 0, 64, null, 0);
		} else {
			ByteUtil.sha1Init(outerState = new int[86]);
			if (tls)
				ByteUtil.sha1(outerState, outerPad, 0, 64, null, 0);
			else ByteUtil.putInt(0, buf, 60);
			ByteUtil.sha1(ByteUtil.sha1Init(innerState = new int[86]), buf, 0, 64, null, 0);
		}
		// A new key set restarts the record sequence at zero.
		sequenceNumber = 0;
	}

	/**
	 * Clearing writer makes later write, flush and getWriter calls throw.
	 */
	synchronized void closeWriter() {
		if (session.options.debug)
			System.out.println(decode("") + session + "");
		writer = null;
	}

	synchronized void setOptions(CipherSuites options) throws IOException {
		// A call with null only schedules a rehandshake, using session.options once readRecord
		// next reaches a header; repeating it while one is pending does nothing.
		if (rehandshakeScheduled && options == null) return;
		if (failed) return;
		rehandshakeScheduled = true;
		deadline = 0;
		policy = options;
		if (options != null) {
			if (thread != null) {
				// the reader thread already waits for a header: start here, and wait while it reads
				rehandshakeScheduled = false;
				policy = null;
				session.startHandshake(options);
			}
			// With explicit options, this blocks until the handshake leaves STATE_HANDSHAKE or
			// application data arrives. Synchronous layers drive it with a zero-length read, and
			// threaded layers wait for run()'s notifyAll.
			do {
				if (bufferedLength != 0) break;
				if (thread == null) read(null, 0, 0);
				else try {
					wait();
				} catch (InterruptedException exception) {
					throw new InterruptedIOException();
				}
			} while (session.state == SslConnection.STATE_HANDSHAKE);
		}
	}

	synchronized RecordOutputStream getWriter() throws IOException {
		if (writer == null) throw new IOException(decode(""));
		return writer;
	}

	synchronized void setTimeout(long interval) {
		// Marks the connection ready for application data (type 23). A nonzero interval also
		// schedules a rehandshake that readRecord starts once the interval has elapsed.
		ready = true;
		if (interval != 0) {
			rehandshakeScheduled = true;
			deadline = interval + System.currentTimeMillis();
		}
	}

	synchronized void write(int type, byte data[], int offset, int length,
			int flushMode) throws IOException {
		if (type == 23) {
			if (session.options.debug
					&& session.options.debugLevel > 0)
				System.out.println(decode("") + session + decode("") + length);
		}
		if (writer == null) throw new IOException(decode(""));
		if ((type == 23)
				&& (session.version == 512)) {
			// Records with the two-byte header format skip buffering and are framed at once.
			writeFragments(data, offset, length, flushMode);
			return;
		}
		do {
			// Emits the buffered fragment as a record: the MAC is appended after the data, padding
			// and cipher are applied, and the header is written in front at HEADER_OFFSET.
			if ((bufferedLength != 0) && (pendingType != type)) {
				int dataLength = bufferedLength;
				bufferedLength = 0;
				if (macLength != 0) {
					computeMac(dataLength, buf, DATA_OFFSET + dataLength,
							pendingType);
					dataLength += macLength;
					if (cipherType != 0)
						dataLength = applyCipher(dataLength);
				}
				buf[HEADER_OFFSET] = (byte) pendingType;
				ByteUtil.writeShort(session.version, buf, HEADER_OFFSET + 1);
				ByteUtil.writeShort(dataLength, buf, HEADER_OFFSET + 3);
				output.write(buf, HEADER_OFFSET, dataLength + 5);
			}
			if (length <= 0) {
				if (flushMode == 2)
					output.flush();
				return;
			}
			// After the first chunk, type becomes 0, so the pendingType != type test above forces
			// the buffer out on the next pass. For example, 20000 bytes with flushMode 1 go out as
			// records of 8192, 8192 and 3616.
			if (type != 0) {
				pendingType = type;
				type = 0;
			}
			int chunk = length;
			if (chunk > (MAX_FRAGMENT - bufferedLength)) {
				chunk = MAX_FRAGMENT - bufferedLength;
				length -= chunk;
			} else length = 0;
			System.arraycopy(data, offset, workBuffer, DATA_OFFSET
					+ bufferedLength, chunk);
			bufferedLength += chunk;
			// With flushMode 0, a partial fragment stays buffered until it fills or a write of
			// another type arrives. Any other mode emits it at once, and mode 2 also flushes the
			// stream.
			if ((bufferedLength < MAX_FRAGMENT)
					&& (flushMode == 0)) return;
			offset += chunk;
		} while (true);
	}

	synchronized void flush() throws IOException {
		if (writer == null) throw new IOException(decode(""));
		write(23, null, 0, 0, 2);
	}

	//
	// fragment reading code
	//

	final int readWithTimeout(byte data[], int offset, int end, int timeout)
			throws InterruptedException, IOException {
		// Reads exactly end bytes into data starting at offset and returns end, or returns -1 at
		// end of stream. A zero return means partial progress was saved in pendingBytes.
		long stopTime = timeout > 0 ? (timeout + System.currentTimeMillis())
				: 0;
		int length = pendingBytes;
		pendingBytes = 0;
		// A negative timeout polls: it reads only what available() reports and never blocks.
		if (timeout < 0) {
			int available = input.available();
			if (available != 0) {
				int block = input.read(data, offset + length,
						available > (end - length) ? (end - length) : available);
				if (block < 0) return -1;
				if ((length += block) == end) return end;
			}
			pendingBytes = length;
			return 0;
		}
		while (!closed) {
			try {
				int block;
				if ((block = input.read(data, offset + length, end - length)) > 0) {
					if ((length += block) == end) return end;
				} else if (block < 0) return -1;
			} catch (InterruptedIOException exception) {
				// A socket timeout is retried until the caller's own timeout has expired. In
				// nonBlocking mode it returns 0 at once.
				if ((timeout > 0) && (stopTime <= System.currentTimeMillis())) {
					pendingBytes = length;
					throw exception;
				}
				if (nonBlocking) {
					pendingBytes = length;
					return 0;
				}
			} catch (SocketException socketException) {
				// A SocketException whose message starts with the decoded prefix is retried; any
				// other is rethrown.
				if (!socketException.getMessage().startsWith(decode(""))) {
					pendingBytes = length;
					throw socketException;
				}
			}
		}
		pendingBytes = length;
		// Only close() ends the loop, and readRecord turns this exception into a 0 result.
		throw new InterruptedException();
	}

	public void run() {
		if (session.options.debug)
			System.out.println(decode("") + session + "");
		int result = 0;
		try {
			do {
				// Blocks for the next record. A positive result is the end index of application
				// data, which is published in bufferedLength. The thread then waits until read()
				// drains it to zero or the layer closes.
				result = readRecord(0);
				synchronized (this) {
					if (closed) break;
					notifyAll();
					// Negative results end the thread, and the code is left in errorCode for
					// read() to report.
					if (result < 0) {
						errorCode = result;
						break;
					}
					if (reader != null) {
						bufferedLength = result;
						while ((bufferedLength > 0) && !closed) {
							wait();
						}
					}
				}
			} while (true);
		} catch (InterruptedException exception) {
		}
		if (session.options.debug)
			System.out.println(decode("") + session + "");
	}

	int readRecord(int timeout) {
		int messageType = 0;
		// This local shadows the field and serves in turn as status, length and error code.
		// Positive codes reaching the end go to session.fail.
		int errorCode;
		try {
			do {
				if (session.version == 512) {
					// with a key the 16-byte MAC is read in front of the data
					int macOffset = DATA_OFFSET - 16;
					if (!headerRead) {
						// The two-byte header is needed before the body. headerRead keeps a header
						// already read from being read again when a zero-returning call is
						// retried.
						if ((errorCode = readWithTimeout(buf, 0, 2, timeout)) < 0) {
							errorCode = -2;
							break;
						} else if (errorCode == 0) return 0;
						headerRead = true;
					}
					if (((errorCode = ByteUtil.readShort(buf, 0)) & 0x8000) == 0) {
						errorCode = 10;
						break;
					}
					errorCode = errorCode & 0x7fff;
					if (errorCode > bufferCapacity) {
						byte oldBuffer[] = buf;
						bufferCapacity = 33792;
						buf = new byte[33792];
						workBuffer = buf;
						System.arraycopy(oldBuffer, 0, buf, 0, DATA_OFFSET);
					}
					// With a key, the body is read 16 bytes earlier so the leading MAC lands
					// before DATA_OFFSET. A setKey buffer of 32844 bytes covers the largest 15-bit
					// length plus the four sequence bytes.
					if ((errorCode = readWithTimeout(buf,
							cipherKey == null ? DATA_OFFSET : macOffset, errorCode, timeout)) < 0) {
						errorCode = -2;
						break;
					}
					if (errorCode == 0) return 0;
					headerRead = false;
					if (cipherKey != null) {
						ByteUtil.rc4(cipherKey, buf, macOffset, errorCode,
								buf, macOffset);
						// The received MAC is moved to buf[0..15], and the expected one is
						// computed over key, data and the four-byte sequence number into the same
						// place, then compared.
						System
								.arraycopy(buf, macOffset, buf, 0,
										16);
						System.arraycopy(outerPad, 0, buf, macOffset, 16);
						ByteUtil.putInt((int) sequenceNumber, buf, macOffset
								+ errorCode);
						ByteUtil.md5(innerState, buf, macOffset, errorCode + 4,
								buf, macOffset);
						if (!ByteUtil.regionEquals(buf, 0, buf, macOffset,
								16)) {
							errorCode = 20;
							break;
						}
						errorCode -= 16;
					}
					sequenceNumber += 1;
					// Before setTimeout marks the layer ready, records go to the session's
					// handshake code; afterwards the data's end index is returned.
					if (ready) return errorCode + DATA_OFFSET;
					return session.receiveV2Record(buf, DATA_OFFSET, errorCode);
				} else {
					if (!headerRead) {
						// A scheduled rehandshake starts only at a record boundary and never while
						// polling with a negative timeout.
						if (rehandshakeScheduled && (timeout >= 0)) {
							if (policy == null) {
								if ((deadline == 0)
										|| (deadline < System.currentTimeMillis())) {
									policy = session.options;
									if (policy.debug)
										System.out.println
											((deadline == 0 ? decode("") : decode(""))
													+ session + "");
								}
							} else {
								if (policy.debug)
									System.out.println
										(decode("") + session + "");
							}
							if (policy != null) {
								if (policy.debug)
									System.out.println(decode("") + session + "");
								rehandshakeScheduled = false;
								if ((errorCode = session.startHandshake(policy)) != 0) return errorCode;
								policy = null;
							}
						}
						if ((errorCode = readWithTimeout(buf, HEADER_OFFSET, 5,
								timeout)) < 0) {
							errorCode = -2;
							break;
						}
						if (errorCode == 0) return 0;
						headerRead = true;
					}
					byte typeByte = buf[HEADER_OFFSET];
					if ((messageType != 0) && (messageType != typeByte)) {
						errorCode = 10;
						break;
					}
					// Application data is accepted only once ready; types 20 to 22 are always
					// accepted.
					if (!(((typeByte == 23) && ready) || ((typeByte >= 20) && (typeByte <= 22)))) {
						if ((typeByte & 0x80) != 0) {
							// A set high bit means a record with a two-byte header whose first
							// three body bytes already lie in header positions 74 to 76. For
							// example, length 46 reads 43 more bytes at 77 and hands over
							// buf[74..119].
							int length = ByteUtil.readShort(buf, HEADER_OFFSET);
							length &= 0x7fff;
							if (length > 5) {
								if (length > bufferCapacity) {
									byte oldBuffer[] = buf;
									bufferCapacity = 33792;
									buf = new byte[33792];
									workBuffer = buf;
									System.arraycopy(oldBuffer, 0, buf, 0,
											DATA_OFFSET);
								}
								if ((errorCode = readWithTimeout(buf, DATA_OFFSET, length - 3,
										timeout)) < 0) {
									errorCode = -2;
									break;
								}
								if (errorCode == 0) return 0;
								headerRead = false;
								return session.receiveV2Record
									(buf, DATA_OFFSET - 3, length);
							} else if ((length == 3) && (buf[2] == 0)) {
								return session.receiveV2Record
									(buf, DATA_OFFSET - 3, length);
							}
						}
						// Fallback keeps the header bytes at DATA_OFFSET for read() and switches
						// the layer to raw pass-through.
						if (!ready && session.options.fallback
								&& session.options.allowsFallback(session.peerCorrelator)) {
							// keep the five header bytes for the raw reads
							bufferedLength = DATA_OFFSET + 5;
							System.arraycopy(buf, HEADER_OFFSET, buf,
									DATA_OFFSET, 5);
							session.state = SslConnection.STATE_OPEN_DEFERRED;
							failed = true;
							return -1;
						}
						errorCode = 10;
						break;
					}
					errorCode = ByteUtil.readShort(buf, HEADER_OFFSET + 3);
					if (buf[HEADER_OFFSET + 1] != 3) {
						errorCode = 10;
						break;
					}
					if (errorCode > bufferCapacity) {
						// Lengths above 18432 are rejected. Otherwise buf grows once to
						// DATA_OFFSET + 18432.
						if (errorCode > 18432) {
							errorCode = session.version == 769 ? 22 : 10;
							break;
						}
						byte oldBuffer[] = buf;
						bufferCapacity = 18432;
						buf = new byte[DATA_OFFSET + 18432];
						workBuffer = buf;
						System.arraycopy(oldBuffer, 0, buf, 0, DATA_OFFSET);
					}
					if ((errorCode = readWithTimeout(buf, DATA_OFFSET, errorCode,
							timeout)) < 0) {
						errorCode = -2;
						break;
					}
					if (errorCode == 0) return 0;
					headerRead = false;
					boolean padded = true;
					if (cipherType != 0) {
						// Bad padding does not stop processing here. The MAC is still computed
						// over the full length, so padding and MAC failures both end with code 20
						// after the same work.
						int plainLength = applyCipher(errorCode);
						if (plainLength < 0) {
							padded = false;
							plainLength = errorCode;
						}
						errorCode = plainLength;
					}
					if (macLength != 0) {
						if (errorCode < macLength) {
							errorCode = 20;
							break;
						}
						errorCode -= macLength;
						computeMac(errorCode, outerPad, 64, typeByte);
						if (!ByteUtil.regionEquals(buf, DATA_OFFSET + errorCode, outerPad,
								64, macLength) || !padded) {
							errorCode = 20;
							break;
						}
					} else if (!padded) {
						errorCode = 20;
						break;
					}
					if (typeByte == 23)
						return errorCode + DATA_OFFSET;
					// a positive errorCode is the record type expected next
					messageType = session.receiveRecord(typeByte, workBuffer, DATA_OFFSET,
							errorCode);
					// A positive return is the record type that must come next, which the check at
					// the loop top enforces.
					if (messageType <= 0) return messageType;
				}
			} while (true);
		} catch (InterruptedException interruptedException) {
			return 0;
		} catch (InterruptedIOException timeoutException) {
			// -3 is a timeout, which read() reports as InterruptedIOException and then clears.
			return -3;
		} catch (Exception exception) {
			return session.fail(-1, exception);
		}
		return session.fail(errorCode, null);
	}

	synchronized RecordInputStream getReader() throws IOException {
		if ((reader == null) || (errorCode == -1)) throw new IOException(decode(""));
		return reader;
	}

	/**
	 * Not synchronized, while notifyAll needs this object's monitor, so callers must hold it.
	 * Setting closed stops readWithTimeout and run(); clearing reader makes later reads throw.
	 */
	void close() {
		if (session.options.debug)
			System.out.println(decode("") + session + "");
		closed = true;
		reader = null;
		if (errorCode == 0 || !synchronous)
			notifyAll();
	}

	synchronized int read(byte data[], int offset, int length)
			throws IOException {
		// Fallback mode: saved bytes are returned first, then buf is released, and then the raw
		// input is read directly.
		if (failed) {
			if (session.options.debug && session.options.debugLevel > 0)
				System.out.println(decode("") + session + decode("") + length
						+ decode("") + (bufferedLength == 0 ? 0 : (bufferedLength - readOffset)));
			int size = bufferedLength;
			if (size != 0) {
				size = bufferedLength - readOffset;
				if (length < size) size = length;
				System.arraycopy(buf, readOffset, data, offset, size);
				readOffset += size;
				if (readOffset == bufferedLength) {
					bufferedLength = 0;
					workBuffer = null;
					buf = null;
				}
				if ((length -= size) == 0) return size;
				offset += size;
			}
			if ((length = input.read(data, offset, length)) < 0 && size != 0) return size;
			return length + size;
		}
		if (session.options.debug
				&& session.options.debugLevel > 0)
			System.out.println(decode("") + session + decode("") + length
					+ decode("") + (bufferedLength == 0 ? 0 : (bufferedLength - readOffset)));
		reading: do {
			if (reader == null) throw new IOException(decode(""));
			// A record is copied out piecewise. Once fully drained, readOffset resets to
			// DATA_OFFSET and the reader thread is woken to fetch the next record.
			if (bufferedLength > 0) {
				if (length > (bufferedLength - readOffset)) length = (bufferedLength
						- readOffset);
				System.arraycopy(workBuffer, readOffset, data, offset, length);
				readOffset += length;
				if (readOffset == bufferedLength) {
					bufferedLength = 0;
					readOffset = DATA_OFFSET;
					if (!synchronous) notifyAll();
				}
				return length;
			}
			if (errorCode != 0) {
				// A timeout is reported once and cleared, so the next call reads again. -2 is end
				// of stream.
				if (errorCode == -3) {
					errorCode = 0;
					throw new InterruptedIOException(decode(""));
				} else if (errorCode == -2) return -1;
				throw session.error instanceof IOException ? (IOException)session.error
						: new IOException(decode(""));
			}
			int timeout = session.socket.soTimeout;
			try {
				// Synchronous layers read the record inline. A zero-length call returns after one
				// record, which is how setOptions drives a handshake.
				if (synchronous && !nonBlocking) {
					bufferedLength = readRecord(timeout);
					if (bufferedLength < 0) {
						errorCode = bufferedLength;
						bufferedLength = 0;
					} else if (length == 0) return 0;
				} else {
					if (timeout != 0) {
						long stopTime = System.currentTimeMillis() + timeout;
						// Waits in slices until data, an error or the socket timeout arrives. On
						// expiry, -3 is stored and reported on the next pass.
						do {
							wait(timeout);
							if ((bufferedLength > 0) || (errorCode != 0)) continue reading;
						} while ((timeout = (int) (stopTime - System.currentTimeMillis())) > 0);
						errorCode = -3;
					} else wait();
				}
			} catch (InterruptedException exception) {
				throw new IOException(decode(""));
			}
		} while (true);
	}

	synchronized int available() throws IOException {
		if (failed) {
			if (session.options.debug
					&& session.options.debugLevel > 0)
				System.out.println(decode("") + session + "");
			return (bufferedLength == 0 ? 0 : (bufferedLength - readOffset))
					+ input.available();
		}
		if (session.options.debug
				&& session.options.debugLevel > 0)
			System.out.println(decode("") + session + "");
		if (reader == null) throw new IOException(decode(""));
		if (synchronous && (bufferedLength == 0) && (errorCode == 0)) {
			// A timeout of -1 polls without blocking and skips any scheduled rehandshake.
			bufferedLength = readRecord(-1);
			if (bufferedLength < 0) {
				errorCode = bufferedLength;
				bufferedLength = 0;
			}
		}
		if (errorCode != 0) {
			if (errorCode == -2) return -1;
			throw session.error instanceof IOException ? (IOException)session.error
					: new IOException(decode(""));
		}
		return (bufferedLength > 0) ? (bufferedLength - readOffset) : 0;
	}

	//
	// fragment writing code
	//

	synchronized void setKey(byte key[]) {
		// The key doubles as the MAC secret placed before the data in each record. The reading
		// side gets a larger buffer and restarts its sequence at 1.
		outerPad = key;
		cipherKey = ByteUtil.rc4Key(key, 0, key.length);
		ByteUtil.md5Init(innerState = new int[21]);
		if (encrypting == 0) {
			sequenceNumber = 1;
			buf = workBuffer = new byte[32844];
		}
	}

	void writeFragments(byte data[], int offset, int length, int flushMode)
			throws IOException {
		if (writer == null) throw new IOException();
		int chunk;
		while (length > 0) {
			if (length < MAX_FRAGMENT) chunk = length;
			else chunk = MAX_FRAGMENT;
			length -= chunk;
			System.arraycopy(data, offset, buf, DATA_OFFSET, chunk);
			offset += chunk;
			if (cipherKey != null) {
				// The MAC over key, data and four sequence bytes replaces the key bytes in front
				// of the data; then MAC and data are encrypted together under a header of length
				// plus 16 with the high bit set.
				System.arraycopy(outerPad, 0, buf, DATA_OFFSET - 16, 16);
				ByteUtil.putInt((int) sequenceNumber, buf, DATA_OFFSET + chunk);
				ByteUtil.md5(innerState, buf, DATA_OFFSET - 16, chunk + 20, buf,
						DATA_OFFSET - 16);
				ByteUtil.rc4(cipherKey, buf, DATA_OFFSET - 16, chunk + 16, buf,
						DATA_OFFSET - 16);
				ByteUtil.writeShort(chunk + 16 | 0x8000, buf, DATA_OFFSET - 18);
				output.write(buf, DATA_OFFSET - 18, chunk + 18);
			} else {
				ByteUtil.writeShort(chunk | 0x8000, buf, DATA_OFFSET - 2);
				output.write(buf, DATA_OFFSET - 2, chunk + 2);
			}
			if (flushMode == 2) output.flush();
			sequenceNumber++;
		}
	}

	// restores a string that is stored XOR-scrambled with a five-value key
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;
		while (index < length) {
			int key;
			// The key cycles with period five, so index 7 uses the key for index 2. Because XOR
			// undoes itself, applying the method twice returns the input.
			switch (index % 5) {
			case 0:
				key = 13;
				break;
			case 1:
				key = 89;
				break;
			case 2:
				key = 60;
				break;
			case 3:
				key = 122;
				break;
			default:
				key = 78;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}
}

/*
 * Each reader takes a header array of at least 7 bytes and returns one unsigned field from a fixed
 * offset.
 */
package com.taldelor.api.media;

/**
 * Reads the 7-byte frame header: type byte, then big-endian unsigned length (body plus 2),
 * sequence and session id.
 */
public final class HeaderCodec {

	public static int readCommand(byte[] header) {
		return header[0] & 0xff;
	}

	public static int readLength(byte[] header) {
		return readShort(header, 1);
	}

	public static int readSequence(byte[] header) {
		return readShort(header, 3);
	}

	public static int readSession(byte[] header) {
		return readShort(header, 5);
	}

	private static int readShort(byte[] header, int offset) {
		// Masks each byte to stop sign extension: bytes 0x80 0x01 give 32769, not a negative
		// number.
		return (header[offset] & 0xff) << 8 | header[offset + 1] & 0xff;
	}
}

/*
 * Turns an int into two big-endian bytes.
 */
package com.taldelor.api.codec.binary.bytes;

public final class ByteEncoder {

	/**
	 * The low 16 bits of value, big-endian.
	 */
	public static byte[] encodeShort(int value) {
		// 0x1234 gives 0x12, 0x34; 70000 keeps only 0x1170.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}
}

package com.brivira.utils;

import java.math.BigInteger;

/**
 * Size arithmetic and fixed-width byte forms of big integers.
 */
public final class SizeUtil {

	private SizeUtil() {
	}

	/**
	 * Smallest multiple of multiple that is at least value, e.g. roundup(2047, 8) = 2048.
	 */
	public static int roundup(int value, int multiple) {
		return ((value + multiple - 1) / multiple) * multiple;
	}

	/**
	 * Unsigned big-endian magnitude of a non-negative value in exactly roundup(bitLength, 8) / 8
	 * bytes, without a sign byte.
	 */
	public static byte[] roundup8(BigInteger value) {
		return bigIntToRawBytes(value, roundup(value.bitLength(), 8) / 8);
	}

	/**
	 * Big-endian bytes of a non-negative value with the leading 0x00 sign byte removed. Zero
	 * gives one zero byte.
	 */
	public static byte[] bigIntToRawBytes(BigInteger value) {
		byte[] b = value.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			byte[] raw = new byte[b.length - 1];
			System.arraycopy(b, 1, raw, 0, raw.length);
			return raw;
		}
		return b;
	}

	/**
	 * Like bigIntToRawBytes(value), left-padded with zeros to exactly size bytes.
	 */
	public static byte[] bigIntToRawBytes(BigInteger value, int size) {
		return exactBytes(bigIntToRawBytes(value), size);
	}

	/**
	 * Returns exactly length bytes: shorter input is left-padded with zeros, longer input loses
	 * its extra leading bytes, which must be zero.
	 */
	public static byte[] exactBytes(byte[] b, int length) {
		byte[] out = new byte[length];
		if (b.length <= length) {
			System.arraycopy(b, 0, out, length - b.length, b.length);
			return out;
		}
		int extra = b.length - length;
		for (int i = 0; i < extra; i++) {
			if (b[i] != 0) {
				throw new IllegalArgumentException("Value of " + b.length + " bytes does not fit in " + length);
			}
		}
		System.arraycopy(b, extra, out, 0, length);
		return out;
	}

	/**
	 * Bytes needed to hold bits bits, e.g. 521 gives 66.
	 */
	public static int bytesize(int bits) {
		return (bits + 7) / 8;
	}

	/**
	 * Refuses a length above max with an unchecked exception, so it can be used where no checked
	 * exception may be thrown. A negative max refuses every length.
	 */
	public static void checkInputSize(String className, int length, int max) {
		if (length > max) {
			throw new IllegalArgumentException(
					String.format("%s: input of %d bytes exceeds the maximum of %d bytes", className, length, max));
		}
	}
}

package com.brivira.utils;

import javax.crypto.BadPaddingException;

/**
 * PKCS#5 padding for block ciphers: n bytes of value n are appended, with n between 1 and the
 * block size.
 */
public final class Paddings {

	private Paddings() {
	}

	/**
	 * Returns a new array holding in followed by the padding. Block-aligned input, including empty
	 * input, gets a full block of padding.
	 */
	public static byte[] padPKCS5(byte[] in, int blockSize) {
		int n = blockSize - (in.length % blockSize);
		byte[] out = new byte[in.length + n];
		System.arraycopy(in, 0, out, 0, in.length);
		for (int i = in.length; i < out.length; i++) {
			out[i] = (byte) n;
		}
		return out;
	}

	/**
	 * Returns a new array without the padding. Input that is empty, not whole blocks, or whose
	 * padding bytes are not all equal to a count between 1 and blockSize is refused.
	 */
	public static byte[] unpadPKCS5(byte[] in, int blockSize) throws BadPaddingException {
		if (in.length == 0 || in.length % blockSize != 0) {
			throw new BadPaddingException("Input of " + in.length + " bytes is not a whole number of "
					+ blockSize + "-byte blocks");
		}
		int n = in[in.length - 1] & 0xFF;
		if (n < 1 || n > blockSize) {
			throw new BadPaddingException("Invalid padding length " + n);
		}
		for (int i = in.length - n; i < in.length; i++) {
			if ((in[i] & 0xFF) != n) {
				throw new BadPaddingException("Invalid padding bytes");
			}
		}
		byte[] out = new byte[in.length - n];
		System.arraycopy(in, 0, out, 0, out.length);
		return out;
	}
}

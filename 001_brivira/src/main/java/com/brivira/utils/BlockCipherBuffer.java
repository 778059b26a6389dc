package com.brivira.utils;

/**
 * FIFO byte buffer that hands data out in chunks of at most blockSize * maxBlocks bytes. A
 * negative maxBlocks means unlimited: update never emits, and getOldestBytes returns everything.
 */
public class BlockCipherBuffer {
	private final int blockSize;
	private final int maxBlocks;
	private byte[] data = new byte[0];
	private int size;

	public BlockCipherBuffer(int blockSize, int maxBlocks) {
		this.blockSize = blockSize;
		this.maxBlocks = maxBlocks;
	}

	/**
	 * Appends len bytes of in from off. A limited buffer that now holds more than getMax() bytes
	 * removes and returns the oldest getMax() bytes; otherwise null. Holding back an exactly full
	 * chunk leaves it for doFinal, where the last chunk is padded or unpadded.
	 */
	public byte[] update(byte[] in, int off, int len) {
		if (size + len > data.length) {
			byte[] grown = new byte[Math.max(size + len, data.length * 2)];
			System.arraycopy(data, 0, grown, 0, size);
			data = grown;
		}
		if (len > 0) {
			System.arraycopy(in, off, data, size, len);
			size += len;
		}
		if (!isUnlimited() && size > getMax()) {
			return take(getMax());
		}
		return null;
	}

	/**
	 * Removes and returns the oldest bytes, at most getMax() of them (all of them when unlimited),
	 * or null when the buffer is empty.
	 */
	public byte[] getOldestBytes() {
		if (size == 0) {
			return null;
		}
		return take(isUnlimited() ? size : Math.min(size, getMax()));
	}

	/**
	 * Number of bytes currently buffered.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Chunk size blockSize * maxBlocks; negative for an unlimited buffer.
	 */
	public int getMax() {
		return blockSize * maxBlocks;
	}

	/**
	 * Buffered plus len bytes, rounded up to whole blocks.
	 */
	public int getPaddedSize(int len) {
		return SizeUtil.roundup(size + len, blockSize);
	}

	private boolean isUnlimited() {
		return maxBlocks < 0;
	}

	private byte[] take(int n) {
		byte[] out = new byte[n];
		System.arraycopy(data, 0, out, 0, n);
		System.arraycopy(data, n, data, 0, size - n);
		size -= n;
		return out;
	}
}

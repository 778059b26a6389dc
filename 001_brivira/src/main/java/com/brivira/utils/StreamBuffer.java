package com.brivira.utils;

/**
 * Unlimited buffer with a block size of one: it collects a whole message and hands it out in one
 * piece.
 */
public class StreamBuffer extends BlockCipherBuffer {

	public StreamBuffer() {
		super(1, -1);
	}
}

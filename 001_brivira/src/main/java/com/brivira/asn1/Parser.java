package com.brivira.asn1;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER elements. SEQUENCE, INTEGER, OBJECT IDENTIFIER, OCTET STRING and BIT STRING become
 * the matching tag classes; any other element (NULL, context-specific [0], [1], ...) is returned
 * as its complete encoding in a byte[].
 *
 * A strict parser also refuses encodings that are valid BER but not DER: lengths in more bytes
 * than needed and INTEGERs with redundant leading bytes.
 */
public class Parser {
	private final boolean strict;

	public Parser() {
		this(false);
	}

	public Parser(boolean strict) {
		this.strict = strict;
	}

	/**
	 * Parses one element starting at buf's position, reading no more than length bytes, and
	 * leaves the position just after that element.
	 */
	public Object parse(ByteBuffer buf, int length) throws BriviraParserException {
		int start = buf.position();
		int end = start + Math.max(0, Math.min(length, buf.remaining()));
		if (end - start < 2) {
			throw new BriviraParserException("Truncated element at offset " + start);
		}
		int tag = buf.get() & 0xFF;
		int contentLength = readLength(buf, end, start);
		if (contentLength > end - buf.position()) {
			throw new BriviraParserException("Element at offset " + start + " needs " + contentLength
					+ " content bytes, only " + (end - buf.position()) + " available");
		}
		byte[] content = new byte[contentLength];
		buf.get(content);

		switch (tag) {
			case Encoder.SEQUENCE:
				return new SequenceTag(parseAll(content, 0));
			case Encoder.INTEGER:
				checkInteger(content, start);
				return new IntegerTag(content);
			case Encoder.OBJECT_ID:
				return new ObjectidTag(content);
			case Encoder.OCTET_STRING:
				return new OctetStringTag(content, this);
			case Encoder.BIT_STRING:
				if (content.length == 0) {
					throw new BriviraParserException("BIT STRING without unused-bits octet at offset " + start);
				}
				return new BitstringTag(content, this);
			default:
				byte[] encoded = new byte[buf.position() - start];
				buf.get(start, encoded);
				return encoded;
		}
	}

	/**
	 * Parses data from offset to its end as consecutive elements, which must fill it exactly.
	 */
	List<Object> parseAll(byte[] data, int offset) throws BriviraParserException {
		List<Object> elements = new ArrayList<Object>();
		ByteBuffer buf = ByteBuffer.wrap(data, offset, data.length - offset);
		while (buf.hasRemaining()) {
			elements.add(parse(buf, buf.remaining()));
		}
		return elements;
	}

	private int readLength(ByteBuffer buf, int end, int start) throws BriviraParserException {
		int first = buf.get() & 0xFF;
		if (first < 0x80) {
			return first;
		}
		int count = first & 0x7F;
		if (count == 0) {
			throw new BriviraParserException("Indefinite length at offset " + start);
		}
		if (count > 4 || count > end - buf.position()) {
			throw new BriviraParserException("Bad length field at offset " + start);
		}
		long length = 0;
		for (int i = 0; i < count; i++) {
			length = (length << 8) | (buf.get() & 0xFF);
		}
		if (length > Integer.MAX_VALUE) {
			throw new BriviraParserException("Length too large at offset " + start);
		}
		if (strict && (length < 0x80 || length < (1L << (8 * (count - 1))))) {
			throw new BriviraParserException("Length not in minimal form at offset " + start);
		}
		return (int) length;
	}

	private void checkInteger(byte[] content, int start) throws BriviraParserException {
		if (content.length == 0) {
			throw new BriviraParserException("Empty INTEGER at offset " + start);
		}
		if (strict && content.length > 1
				&& ((content[0] == 0 && content[1] >= 0) || (content[0] == -1 && content[1] < 0))) {
			throw new BriviraParserException("INTEGER not in minimal form at offset " + start);
		}
	}
}

/*
 * Parses a binary attribute buffer returned for a key into typed fields: class, type, flags,
 * label, RSA modulus and exponent, modulus bits and value length. The constructor copies the
 * caller's array and parses it at once, so every getter reads fields fixed at construction. The
 * key classes take their label, flags and sizes from these getters when built from a handle.
 */
package com.brivira.key;

import com.brivira.utils.MessageUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class BriviraKeyAttributes
{
	// Object class
	public static final int  		ATTR_CLASS               		= 0x00000000;
	public static final int  		CLASS_PUBLIC_KEY         		= 0x00000002;
	public static final int  		CLASS_PRIVATE_KEY        		= 0x00000003;
	public static final int  		CLASS_SECRET_KEY    	 		= 0x00000004;
	// Key type
	public static final int  		ATTR_KEY_TYPE			 		= 0x00000100;
	public static final int  		KEY_TYPE_ANY				    = 0xFFFFFFFF;
	public static final int  		KEY_TYPE_RSA             		= 0x00000000;
	public static final int  		KEY_TYPE_DSA             		= 0x00000001;
	public static final int  		KEY_TYPE_ECDSA           		= 0x00000003;
	public static final int  		KEY_TYPE_EC           			= 0x00000003;
	public static final int  		KEY_TYPE_GENERIC_SECRET  		= 0x00000010;
	public static final int  		KEY_TYPE_RC4             		= 0x00000012;
	public static final int  		KEY_TYPE_DES             		= 0x00000013;
	public static final int  		KEY_TYPE_DES3            		= 0x00000015;
	public static final int  		KEY_TYPE_AES            		= 0x0000001F;
	public static final int  		KEY_TYPE_VENDOR_DEFINED  		= 0x80000000;

	public static final int  		ATTR_TOKEN               		= 0x00000001;
	public static final int  		ATTR_PRIVATE             		= 0x00000002;

	// Key applicabilities
	public static final int  		ATTR_ENCRYPT             		= 0x00000104;
	public static final int  		ATTR_DECRYPT             		= 0x00000105;
	public static final int  		ATTR_WRAP                		= 0x00000106;
	public static final int  		ATTR_UNWRAP              		= 0x00000107;
	public static final int  		ATTR_SIGN                		= 0x00000108;
	public static final int  		ATTR_VERIFY              		= 0x0000010A;

	public static final int  		ATTR_CKA_LOCAL			 		= 0x00000163;
	public static final int  		ATTR_SENSITIVE			 		= 0x00000103;
	public static final int  		ATTR_EXTRACTABLE         		= 0x00000162;

	public static final int  		ATTR_LABEL               		= 0x00000003;

	public static final int  		ATTR_ID					 		= 0x00000102;

	public static final int  		ATTR_VALUE_LEN					= 0x00000161;

	public static final int  		ATTR_UNKNOWN                 	= 0x0000173;

	public static final int  		ATTR_MODULUS					= 0x00000120;

	public static final int  		ATTR_MODULUS_BITS				= 0x00000121;

	public static final int  		ATTR_PUBLIC_EXPONENT			= 0x00000122;

	public static final int  		ATTR_VENDOR_DEFINED      		= 0x80000000;

	private byte[]  				attributes;

	private int						keyClass;
	private int						keyType;
	private boolean					persistent;
	private boolean					extractable;
	private boolean					imported;
	private boolean					isprivate;
	private String					label;

	private byte[]					publicExponent;
	private byte[]					modulus;
	private int						modulusBits;
	private int						valueSize;

	/**
	 * Copies the input so later changes to the caller's array cannot affect the parsed fields; a
	 * null buffer throws IllegalArgumentException.
	 */
	public BriviraKeyAttributes (final byte[] attributes)
	{
		if (attributes != null)
		{
			this.attributes = new byte[attributes.length];
			System.arraycopy(attributes, 0, this.attributes, 0, attributes.length);
		} else
		{
			throw new IllegalArgumentException(MessageUtil.getError("BAD_ATTRIBUTE_BUFFER"));
		}
		this.parseAttributes();
	}

	/**
	 * Layout, read big-endian: a 4-byte header, a 4-byte attribute count, 4 more skipped bytes,
	 * then per attribute a 4-byte type, a 4-byte length and the value. For example count 1, type
	 * 0x162, length 1, value 0x01 sets extractable to true.
	 */
	private void parseAttributes ()
	{
		ByteBuffer buffer = ByteBuffer.wrap(this.attributes);
		int type = -1;
		int length = -1;
		// Jumps past the first four bytes, which the inline comment names as the return code.
		buffer.position(4);					// RC(4 bytes)
		int attrCount = buffer.getInt();	//Attribute count(4 bytes)

		// Skips four further bytes before the first attribute entry.
		buffer.position(buffer.position() + 4);

		for (int i = 0; i < attrCount; i++)
		{
			type = buffer.getInt();			// Type of the n th attribute(4 bytes)
			length = buffer.getInt();		// Length of the n th attribute(4 bytes)

			switch(type)
			{
				// Boolean attributes consume one value byte and are true only when that byte is
				// exactly 1.
				case ATTR_TOKEN:
					this.persistent = (0x01 == buffer.get()) ? true : false;
					break;
				case ATTR_PRIVATE:
					this.isprivate = (0x01 == buffer.get()) ? true : false;
					break;
				// The flag is inverted: a value byte of 0 marks the key as imported.
				case ATTR_CKA_LOCAL:
					this.imported = (0x00 == buffer.get()) ? true : false;
					break;
				case ATTR_EXTRACTABLE:
					this.extractable = (0x01 == buffer.get()) ? true : false;
					break;
				// Read as a 4-byte int; the EC key classes pass this value on as their curve
				// identifier.
				case ATTR_MODULUS_BITS:
					this.modulusBits = buffer.getInt();
					break;
				// Class and type consume one byte each, read as a signed Java byte.
				case ATTR_CLASS:
					this.keyClass = buffer.get();
					break;
				case ATTR_KEY_TYPE:
					this.keyType = buffer.get();
					break;
				// Reads exactly length bytes, decodes them with the platform default charset and
				// keeps only the text before the first NUL, so "ab\0\0" gives "ab".
				case ATTR_LABEL:
					byte[] labelBuffer = new byte[length];
					buffer.get(labelBuffer);
					this.label = new String(labelBuffer);
					int index = this.label.indexOf('\0');
					this.label = this.label.substring(0, index);
					break;
				case ATTR_PUBLIC_EXPONENT:
					this.publicExponent = new byte[length];
					buffer.get(this.publicExponent);
					break;
				case ATTR_MODULUS:
					this.modulus = new byte[length];
					buffer.get(this.modulus);
					break;
				// Any width is read as an unsigned big-endian number, so 00 00 00 20 gives 32; the
				// AES key turns this byte count into bits.
				case ATTR_VALUE_LEN:
					byte[] valueBuffer = new byte[length];
					buffer.get(valueBuffer);
					this.valueSize = new BigInteger(1, valueBuffer).intValue();
					break;
				// Unrecognised types are consumed by their declared length so the cursor lands on
				// the next entry.
				default:
					byte[] tempBuffer = new byte[length];
					buffer.get(tempBuffer);
			}
		}
	}

	public int getKeyClass () { return this.keyClass; }

	public int getKeyType () { return this.keyType; }

	public boolean isPersistent () { return this.persistent; }

	public boolean isExtractable () { return this.extractable; }

	public boolean isImported () { return this.imported; }

	public boolean isPrivate () { return this.isprivate; }

	public String getLabel () { return this.label; }

	/**
	 * Both values are read as unsigned, so a high first byte never turns negative; the matching
	 * attribute must have been present in the buffer.
	 */
	public BigInteger getPublicExponent ()
	{
		return new BigInteger(1, this.publicExponent);
	}

	public BigInteger getModulus ()
	{
		return new BigInteger(1, this.modulus);
	}

	public int getModulusBits () { return this.modulusBits; }

	public int getValueSize () { return this.valueSize; }

}

/*
 * Stand-in for the hardware security module behind the caviumjca native library, used for
 * development and tests only; it is not the real device. One key of the emulated key table.
 */
package com.veltalix.stubs.hsm;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * A key held by the emulated device: its handle, attributes and material. The material is kept
 * in standard encodings: secret keys as raw bytes, private keys as PKCS#8, RSA public keys as
 * X.509 and EC public keys as the uncompressed point 04|X|Y.
 */
final class KeyObject {
	static final int CLASS_PUBLIC = 2;
	static final int CLASS_PRIVATE = 3;
	static final int CLASS_SECRET = 4;
	static final int TYPE_RSA = 0;
	static final int TYPE_EC = 3;
	static final int TYPE_DES3 = 0x15;
	static final int TYPE_AES = 0x1F;

	// attribute types of the buffer returned by getKeyAttributes
	private static final int ATTR_CLASS = 0x000;
	private static final int ATTR_TOKEN = 0x001;
	private static final int ATTR_PRIVATE = 0x002;
	private static final int ATTR_LABEL = 0x003;
	private static final int ATTR_KEY_TYPE = 0x100;
	private static final int ATTR_MODULUS = 0x120;
	private static final int ATTR_MODULUS_BITS = 0x121;
	private static final int ATTR_PUBLIC_EXPONENT = 0x122;
	private static final int ATTR_VALUE_LEN = 0x161;
	private static final int ATTR_EXTRACTABLE = 0x162;
	private static final int ATTR_LOCAL = 0x163;

	final long handle;
	final int keyClass;
	final int keyType;
	final String label;
	boolean token;
	final boolean extractable;
	final boolean local;
	final byte[] value;
	/** EC curve NID (415, 715, 714); 0 for other key types. */
	final int nid;

	KeyObject(long handle, int keyClass, int keyType, String label, boolean token, boolean extractable,
			boolean local, byte[] value, int nid) {
		this.handle = handle;
		this.keyClass = keyClass;
		this.keyType = keyType;
		this.label = label;
		this.token = token;
		// a public key can always be read
		this.extractable = extractable || keyClass == CLASS_PUBLIC;
		this.local = local;
		this.value = value;
		this.nid = nid;
	}

	RSAPrivateCrtKey rsaPrivate() throws Exception {
		return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA", "SunRsaSign")
				.generatePrivate(new PKCS8EncodedKeySpec(value));
	}

	/** The public half, read from a public key or taken from a private key's n and e. */
	RSAPublicKey rsaPublic() throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA", "SunRsaSign");
		if (keyClass == CLASS_PUBLIC) {
			return (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(value));
		}
		RSAPrivateCrtKey k = rsaPrivate();
		return (RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
	}

	BigInteger ecPrivateValue() throws Exception {
		return ((ECPrivateKey) KeyFactory.getInstance("EC", "SunEC")
				.generatePrivate(new PKCS8EncodedKeySpec(value))).getS();
	}

	ECPoint ecPoint() throws Exception {
		EcCurve curve = EcCurve.byNid(nid);
		return keyClass == CLASS_PUBLIC ? curve.decodePoint(value) : curve.multiply(ecPrivateValue(), curve.g);
	}

	/** The attribute buffer: return code, count, 4 unused bytes, then type, length and value. */
	byte[] attributes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = 0;
		count += attr(out, ATTR_CLASS, new byte[] { (byte) keyClass });
		count += attr(out, ATTR_KEY_TYPE, new byte[] { (byte) keyType });
		count += attr(out, ATTR_TOKEN, flag(token));
		count += attr(out, ATTR_PRIVATE, flag(keyClass != CLASS_PUBLIC));
		count += attr(out, ATTR_EXTRACTABLE, flag(extractable));
		count += attr(out, ATTR_LOCAL, flag(local));
		count += attr(out, ATTR_LABEL, (label + '\0').getBytes(StandardCharsets.UTF_8));
		if (keyClass == CLASS_SECRET) {
			count += attr(out, ATTR_VALUE_LEN, ByteBuffer.allocate(4).putInt(value.length).array());
		} else if (keyType == TYPE_RSA) {
			RSAPublicKey pub = rsaPublic();
			count += attr(out, ATTR_MODULUS, unsigned(pub.getModulus()));
			count += attr(out, ATTR_MODULUS_BITS, ByteBuffer.allocate(4).putInt(pub.getModulus().bitLength()).array());
			count += attr(out, ATTR_PUBLIC_EXPONENT, unsigned(pub.getPublicExponent()));
		} else {
			// the EC key classes read the curve NID from MODULUS_BITS
			count += attr(out, ATTR_MODULUS_BITS, ByteBuffer.allocate(4).putInt(nid).array());
		}
		byte[] body = out.toByteArray();
		return ByteBuffer.allocate(12 + body.length).putInt(0).putInt(count).putInt(body.length).put(body).array();
	}

	private static int attr(ByteArrayOutputStream out, int type, byte[] value) {
		out.writeBytes(ByteBuffer.allocate(8).putInt(type).putInt(value.length).array());
		out.writeBytes(value);
		return 1;
	}

	private static byte[] flag(boolean b) {
		return new byte[] { (byte) (b ? 1 : 0) };
	}

	static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		return (b.length > 1 && b[0] == 0) ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	/** One line of the persistence file. */
	String toRecord() {
		Base64.Encoder b64 = Base64.getEncoder();
		return keyClass + "," + keyType + "," + extractable + "," + local + "," + nid + ","
				+ b64.encodeToString(label.getBytes(StandardCharsets.UTF_8)) + "," + b64.encodeToString(value);
	}

	static KeyObject fromRecord(long handle, String record) {
		String[] f = record.split(",", -1);
		Base64.Decoder b64 = Base64.getDecoder();
		return new KeyObject(handle, Integer.parseInt(f[0]), Integer.parseInt(f[1]),
				new String(b64.decode(f[5]), StandardCharsets.UTF_8), true, Boolean.parseBoolean(f[2]),
				Boolean.parseBoolean(f[3]), b64.decode(f[6]), Integer.parseInt(f[4]));
	}
}

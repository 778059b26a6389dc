/*
 * Stand-in for the hardware security module behind the caviumjca native library, used for
 * development and tests only; it is not the real device. Curve arithmetic of the emulated device.
 */
package com.veltalix.stubs.hsm;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The three curves the device knows, by NID (415, 715, 714) and by internal id (2, 3, 5). The
 * domain parameters come from the JDK; the point arithmetic is done here because the JDK no longer
 * computes on secp256k1.
 */
final class EcCurve {
	private static final EcCurve[] CURVES = {
		new EcCurve(415, 2, "secp256r1", "c49d360886e704936a6678e1139d26b7819f7e90"),
		new EcCurve(715, 3, "secp384r1", "a335926aa319a27a1d00896a6773a4827acdac73"),
		new EcCurve(714, 5, "secp256k1", null) };

	final int nid;
	final int cid;
	final ECParameterSpec spec;
	final BigInteger p;
	final BigInteger a;
	final BigInteger b;
	final BigInteger n;
	final ECPoint g;
	/** field element size in bytes */
	final int size;
	/** SEC 2 seed (20 bytes, zero when the curve has none) */
	final byte[] seed;

	private EcCurve(int nid, int cid, String name, String seedHex) {
		this.nid = nid;
		this.cid = cid;
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance("EC", "SunEC");
			params.init(new ECGenParameterSpec(name));
			spec = params.getParameterSpec(ECParameterSpec.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		p = ((java.security.spec.ECFieldFp) spec.getCurve().getField()).getP();
		a = spec.getCurve().getA();
		b = spec.getCurve().getB();
		n = spec.getOrder();
		g = spec.getGenerator();
		size = (p.bitLength() + 7) / 8;
		seed = seedHex == null ? new byte[20] : HexFormat.of().parseHex(seedHex);
	}

	static EcCurve byNid(int nid) throws DeviceException {
		for (EcCurve c : CURVES) {
			if (c.nid == nid) {
				return c;
			}
		}
		throw new DeviceException(HsmDevice.ERR_UNSUPPORTED_CURVE);
	}

	static EcCurve byCid(int cid) throws DeviceException {
		for (EcCurve c : CURVES) {
			if (c.cid == cid) {
				return c;
			}
		}
		throw new DeviceException(HsmDevice.ERR_UNSUPPORTED_CURVE);
	}

	static EcCurve bySpec(ECParameterSpec s) throws DeviceException {
		for (EcCurve c : CURVES) {
			if (c.n.equals(s.getOrder()) && c.b.equals(s.getCurve().getB())) {
				return c;
			}
		}
		throw new DeviceException(HsmDevice.ERR_UNSUPPORTED_CURVE);
	}

	BigInteger randomScalar(SecureRandom random) {
		BigInteger k;
		do {
			k = new BigInteger(n.bitLength(), random);
		} while (k.signum() == 0 || k.compareTo(n) >= 0);
		return k;
	}

	boolean isOnCurve(ECPoint q) {
		if (q == ECPoint.POINT_INFINITY || q.getAffineX().compareTo(p) >= 0 || q.getAffineY().compareTo(p) >= 0) {
			return false;
		}
		BigInteger x = q.getAffineX();
		BigInteger y = q.getAffineY();
		return y.multiply(y).subtract(x.pow(3).add(a.multiply(x)).add(b)).mod(p).signum() == 0;
	}

	ECPoint add(ECPoint s, ECPoint t) {
		if (s == ECPoint.POINT_INFINITY) {
			return t;
		}
		if (t == ECPoint.POINT_INFINITY) {
			return s;
		}
		BigInteger x1 = s.getAffineX(), y1 = s.getAffineY(), x2 = t.getAffineX(), y2 = t.getAffineY();
		BigInteger l;
		if (x1.equals(x2)) {
			if (y1.add(y2).mod(p).signum() == 0) {
				return ECPoint.POINT_INFINITY;
			}
			l = x1.pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
		} else {
			l = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
		}
		BigInteger x3 = l.pow(2).subtract(x1).subtract(x2).mod(p);
		return new ECPoint(x3, l.multiply(x1.subtract(x3)).subtract(y1).mod(p));
	}

	ECPoint multiply(BigInteger k, ECPoint q) {
		ECPoint r = ECPoint.POINT_INFINITY;
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			r = add(r, r);
			if (k.testBit(i)) {
				r = add(r, q);
			}
		}
		return r;
	}

	/** Big-endian, left-padded to the field size. */
	byte[] fixed(BigInteger v) {
		byte[] raw = KeyObject.unsigned(v);
		byte[] out = new byte[size];
		System.arraycopy(raw, 0, out, size - raw.length, raw.length);
		return out;
	}

	byte[] encodePoint(ECPoint q) {
		byte[] out = new byte[1 + 2 * size];
		out[0] = 4;
		System.arraycopy(fixed(q.getAffineX()), 0, out, 1, size);
		System.arraycopy(fixed(q.getAffineY()), 0, out, 1 + size, size);
		return out;
	}

	ECPoint decodePoint(byte[] encoded) throws DeviceException {
		if (encoded == null || encoded.length != 1 + 2 * size || encoded[0] != 4) {
			throw new DeviceException(HsmDevice.ERR_INVALID_INPUT);
		}
		ECPoint q = new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size)),
				new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
		if (!isOnCurve(q)) {
			throw new DeviceException(HsmDevice.ERR_INVALID_INPUT);
		}
		return q;
	}
}

/*
 * Stand-in for the caviumjca native library of the hardware security module, used for development
 * and tests only; it is not the real library. Each native method of com.brivira.cfm2 is handed,
 * arguments unchanged, to the static method of the same name on the Java device emulator
 * com.veltalix.stubs.hsm.HsmDevice. The emulator class is found by name at run time, through the
 * class loader of the class whose native method is running.
 */
#include <jni.h>

#define EMULATOR "com/veltalix/stubs/hsm/HsmDevice"
#define S "Ljava/lang/String;"

static jclass emulator;

/* The emulator's static method, looked up once; NULL with a Java exception pending on failure. */
static jmethodID method(JNIEnv *env, jmethodID *cache, const char *name, const char *sig)
{
	if (*cache == NULL) {
		if (emulator == NULL) {
			jclass local = (*env)->FindClass(env, EMULATOR);
			if (local == NULL) {
				return NULL;
			}
			emulator = (jclass) (*env)->NewGlobalRef(env, local);
			(*env)->DeleteLocalRef(env, local);
		}
		*cache = (*env)->GetStaticMethodID(env, emulator, name, sig);
	}
	return *cache;
}

#define FORWARD(kind, name, sig, ...) \
	static jmethodID cached; \
	jmethodID m = method(env, &cached, name, sig); \
	if (m == NULL) { \
		return 0; \
	} \
	return (*env)->CallStatic##kind##Method(env, emulator, m, __VA_ARGS__);

#define FN(cls, name) JNIEXPORT jint JNICALL Java_com_brivira_cfm2_##cls##_##name

/* ---- LoginManager (instance natives) ---- */

FN(LoginManager, login)(JNIEnv *env, jobject self, jstring partition, jstring user, jstring password,
		jintArray appid, jintArray sessionid)
{
	FORWARD(Int, "login", "(" S S S "[I[I)I", partition, user, password, appid, sessionid)
}

FN(LoginManager, logout)(JNIEnv *env, jobject self, jint appid, jint sessionid)
{
	FORWARD(Int, "logout", "(II)I", appid, sessionid)
}

/* ---- Util ---- */

JNIEXPORT jstring JNICALL Java_com_brivira_cfm2_Util_getCfmErrorText(JNIEnv *env, jclass cls, jint code)
{
	FORWARD(Object, "getCfmErrorText", "(I)" S, code)
}

FN(Util, setenv)(JNIEnv *env, jclass cls, jstring name, jstring value)
{
	FORWARD(Int, "setenv", "(" S S ")I", name, value)
}

FN(Util, generateHash)(JNIEnv *env, jclass cls, jint sid, jint hashType, jbyteArray message, jbyteArray digest)
{
	FORWARD(Int, "generateHash", "(II[B[B)I", sid, hashType, message, digest)
}

FN(Util, generateHmac)(JNIEnv *env, jclass cls, jint sid, jint hashType, jlong key, jbyteArray message,
		jbyteArray mac)
{
	FORWARD(Int, "generateHmac", "(IIJ[B[B)I", sid, hashType, key, message, mac)
}

FN(Util, deleteKey)(JNIEnv *env, jclass cls, jint sid, jlong key)
{
	FORWARD(Int, "deleteKey", "(IJ)I", sid, key)
}

FN(Util, persistKey)(JNIEnv *env, jclass cls, jint sid, jlong key)
{
	FORWARD(Int, "persistKey", "(IJ)I", sid, key)
}

FN(Util, getECKeyDomainParameters)(JNIEnv *env, jclass cls, jint curveId, jbyteArray seed, jbyteArray p,
		jbyteArray a, jbyteArray b, jbyteArray gx, jbyteArray gy, jbyteArray order, jintArray cofactor)
{
	FORWARD(Int, "getECKeyDomainParameters", "(I[B[B[B[B[B[B[B[I)I", curveId, seed, p, a, b, gx, gy, order,
			cofactor)
}

FN(Util, findKey)(JNIEnv *env, jclass cls, jint sid, jstring label, jlongArray handle)
{
	FORWARD(Int, "findKey", "(I" S "[J)I", sid, label, handle)
}

FN(Util, searchKeyStore)(JNIEnv *env, jclass cls, jint sid, jint second, jint third, jint keyClass,
		jint keyType, jbyte location, jbyteArray label, jbyteArray id, jbyteArray application,
		jlongArray handles, jintArray count)
{
	FORWARD(Int, "searchKeyStore", "(IIIIIB[B[B[B[J[I)I", sid, second, third, keyClass, keyType, location,
			label, id, application, handles, count)
}

FN(Util, getKeyAttributes)(JNIEnv *env, jclass cls, jint sid, jlong key, jbyteArray attributes,
		jintArray length)
{
	FORWARD(Int, "getKeyAttributes", "(IJ[B[I)I", sid, key, attributes, length)
}

FN(Util, secureRandom)(JNIEnv *env, jclass cls, jint sid, jboolean reseed, jbyteArray data)
{
	FORWARD(Int, "secureRandom", "(IZ[B)I", sid, reseed, data)
}

FN(Util, exportPublicKey)(JNIEnv *env, jclass cls, jint sid, jlong key, jbyteArray out, jintArray length)
{
	FORWARD(Int, "exportPublicKey", "(IJ[B[I)I", sid, key, out, length)
}

FN(Util, exportKey)(JNIEnv *env, jclass cls, jint sid, jlong key, jbyteArray out, jintArray length)
{
	FORWARD(Int, "exportKey", "(IJ[B[I)I", sid, key, out, length)
}

FN(Util, getRSAPrivateKeyComponents)(JNIEnv *env, jclass cls, jbyteArray blob, jbyteArray data,
		jintArray dataLength, jintArray length)
{
	FORWARD(Int, "getRSAPrivateKeyComponents", "([B[B[I[I)I", blob, data, dataLength, length)
}

JNIEXPORT jboolean JNICALL Java_com_brivira_cfm2_Util_isPointOnCurve(JNIEnv *env, jclass cls, jint nid,
		jstring px, jstring py)
{
	FORWARD(Boolean, "isPointOnCurve", "(I" S S ")Z", nid, px, py)
}

FN(Util, wrapKey)(JNIEnv *env, jclass cls, jint sid, jlong wrapping, jlong key, jbyteArray blob,
		jintArray blobLen)
{
	FORWARD(Int, "wrapKey", "(IJJ[B[I)I", sid, wrapping, key, blob, blobLen)
}

FN(Util, unwrapKey)(JNIEnv *env, jclass cls, jint sid, jint keyType, jbyteArray blob, jstring label,
		jboolean persistent, jboolean extractable, jlongArray handle, jlong unwrapping)
{
	FORWARD(Int, "unwrapKey", "(II[B" S "ZZ[JJ)I", sid, keyType, blob, label, persistent, extractable, handle,
			unwrapping)
}

FN(Util, wrapKey2)(JNIEnv *env, jclass cls, jint sid, jlong wrapping, jlong key, jbyteArray blob,
		jintArray blobLen, jint mech, jbyteArray label, jint hashType)
{
	FORWARD(Int, "wrapKey2", "(IJJ[B[II[BI)I", sid, wrapping, key, blob, blobLen, mech, label, hashType)
}

FN(Util, unwrapKey2)(JNIEnv *env, jclass cls, jint sid, jint keyType, jbyteArray blob, jstring label,
		jboolean persistent, jboolean extractable, jlongArray handle, jlong unwrapping, jint mech,
		jbyteArray oaepLabel, jint hashType)
{
	FORWARD(Int, "unwrapKey2", "(II[B" S "ZZ[JJI[BI)I", sid, keyType, blob, label, persistent, extractable,
			handle, unwrapping, mech, oaepLabel, hashType)
}

/* ---- Cryptography ---- */

FN(Cryptography, processAESDES)(JNIEnv *env, jclass cls, jint sid, jbyteArray in, jbyteArray out,
		jbyteArray iv, jlong key, jint opcode)
{
	FORWARD(Int, "processAESDES", "(I[B[B[BJI)I", sid, in, out, iv, key, opcode)
}

FN(Cryptography, aesWrap)(JNIEnv *env, jclass cls, jint sid, jlong key, jbyteArray keyBytes,
		jbyteArray wrapped, jintArray size)
{
	FORWARD(Int, "aesWrap", "(IJ[B[B[I)I", sid, key, keyBytes, wrapped, size)
}

FN(Cryptography, processAESGCM)(JNIEnv *env, jclass cls, jint sid, jint opcode, jbyteArray input,
		jbyteArray output, jintArray dataLength, jbyteArray aad, jbyteArray tagIn, jbyteArray tagOut,
		jbyteArray iv, jlong key)
{
	FORWARD(Int, "processAESGCM", "(II[B[B[I[B[B[B[BJ)I", sid, opcode, input, output, dataLength, aad, tagIn,
			tagOut, iv, key)
}

FN(Cryptography, modExpEnc)(JNIEnv *env, jclass cls, jint sid, jlong key, jint size, jbyteArray in,
		jbyteArray out)
{
	FORWARD(Int, "modExpEnc", "(IJI[B[B)I", sid, key, size, in, out)
}

FN(Cryptography, modExpDec)(JNIEnv *env, jclass cls, jint sid, jlong key, jint size, jbyteArray in,
		jbyteArray out)
{
	FORWARD(Int, "modExpDec", "(IJI[B[B)I", sid, key, size, in, out)
}

FN(Cryptography, pkcs1v15Enc)(JNIEnv *env, jclass cls, jint sid, jlong key, jint size, jint padding,
		jbyteArray in, jbyteArray out)
{
	FORWARD(Int, "pkcs1v15Enc", "(IJII[B[B)I", sid, key, size, padding, in, out)
}

FN(Cryptography, pkcs1v15Dec)(JNIEnv *env, jclass cls, jint sid, jlong key, jint size, jint padding,
		jbyteArray in, jbyteArray out, jintArray outLen)
{
	FORWARD(Int, "pkcs1v15Dec", "(IJII[B[B[I)I", sid, key, size, padding, in, out, outLen)
}

FN(Cryptography, pkcs1v22Enc)(JNIEnv *env, jclass cls, jint sid, jlong key, jint size, jint hash,
		jbyteArray in, jbyteArray out)
{
	FORWARD(Int, "pkcs1v22Enc", "(IJII[B[B)I", sid, key, size, hash, in, out)
}

FN(Cryptography, pkcs1v22Dec)(JNIEnv *env, jclass cls, jint sid, jlong key, jint size, jint hash,
		jbyteArray in, jbyteArray out, jintArray outLen)
{
	FORWARD(Int, "pkcs1v22Dec", "(IJII[B[B[I)I", sid, key, size, hash, in, out, outLen)
}

FN(Cryptography, ecdhAgreement)(JNIEnv *env, jclass cls, jint sid, jint oid, jbyteArray derivation,
		jbyteArray a, jbyteArray b, jlong key, jbyteArray sessionKey, jbyteArray output)
{
	FORWARD(Int, "ecdhAgreement", "(II[B[B[BJ[B[B)I", sid, oid, derivation, a, b, key, sessionKey, output)
}

/* ---- Signatures ---- */

FN(Signatures, rsaSign)(JNIEnv *env, jclass cls, jint sid, jint hashType, jbyteArray input, jlong key,
		jbyteArray sig, jintArray sigSize)
{
	FORWARD(Int, "rsaSign", "(II[BJ[B[I)I", sid, hashType, input, key, sig, sigSize)
}

FN(Signatures, rsaVerify)(JNIEnv *env, jclass cls, jint sid, jint hashType, jbyteArray input, jbyteArray sig,
		jlong key)
{
	FORWARD(Int, "rsaVerify", "(II[B[BJ)I", sid, hashType, input, sig, key)
}

FN(Signatures, rsaSignPSS)(JNIEnv *env, jclass cls, jint sid, jlong key, jint hashType, jint sLen,
		jbyteArray digest, jbyteArray sig)
{
	FORWARD(Int, "rsaSignPSS", "(IJII[B[B)I", sid, key, hashType, sLen, digest, sig)
}

FN(Signatures, rsaVerifyPSS)(JNIEnv *env, jclass cls, jint sid, jlong key, jint hashType, jint sLen,
		jbyteArray digest, jbyteArray sig, jbyteArray dbMask)
{
	FORWARD(Int, "rsaVerifyPSS", "(IJII[B[B[B)I", sid, key, hashType, sLen, digest, sig, dbMask)
}

FN(Signatures, ecdsaSign)(JNIEnv *env, jclass cls, jint sid, jlong key, jint curve, jbyteArray input,
		jbyteArray randomBytes, jbyteArray r, jbyteArray s)
{
	FORWARD(Int, "ecdsaSign", "(IJI[B[B[B[B)I", sid, key, curve, input, randomBytes, r, s)
}

FN(Signatures, ecdsaVerify)(JNIEnv *env, jclass cls, jint sid, jint curve, jbyteArray x, jbyteArray y,
		jbyteArray data, jbyteArray r, jbyteArray s)
{
	FORWARD(Int, "ecdsaVerify", "(II[B[B[B[B[B)I", sid, curve, x, y, data, r, s)
}

/* ---- ImportKey ---- */

FN(ImportKey, importSymmetricKey)(JNIEnv *env, jclass cls, jint sid, jint keyType, jbyteArray key,
		jstring label, jboolean persistent, jboolean extractable, jlongArray handle)
{
	FORWARD(Int, "importSymmetricKey", "(II[B" S "ZZ[J)I", sid, keyType, key, label, persistent, extractable,
			handle)
}

FN(ImportKey, importRSAPrivateKey)(JNIEnv *env, jclass cls, jint sid, jbyteArray key, jstring label,
		jint exponent, jint keySize, jboolean persistent, jboolean extractable, jlongArray handle)
{
	FORWARD(Int, "importRSAPrivateKey", "(I[B" S "IIZZ[J)I", sid, key, label, exponent, keySize, persistent,
			extractable, handle)
}

FN(ImportKey, importECPrivateKey)(JNIEnv *env, jclass cls, jint sid, jbyteArray key, jstring label, jint curve,
		jboolean persistent, jboolean extractable, jlongArray handle)
{
	FORWARD(Int, "importECPrivateKey", "(I[B" S "IZZ[J)I", sid, key, label, curve, persistent, extractable,
			handle)
}

FN(ImportKey, importRSAPublicKey)(JNIEnv *env, jclass cls, jint sid, jbyteArray modulus, jint exponent,
		jstring label, jboolean persistent, jlongArray handle)
{
	FORWARD(Int, "importRSAPublicKey", "(I[BI" S "Z[J)I", sid, modulus, exponent, label, persistent, handle)
}

FN(ImportKey, importECPublicKey)(JNIEnv *env, jclass cls, jint sid, jbyteArray point, jint curve,
		jstring label, jboolean persistent, jlongArray handle)
{
	FORWARD(Int, "importECPublicKey", "(I[BI" S "Z[J)I", sid, point, curve, label, persistent, handle)
}

/* ---- Generator ---- */

FN(Generator, generateECKeyPair)(JNIEnv *env, jclass cls, jint sid, jint oid, jstring label, jstring groupname,
		jboolean extractable, jboolean persistent, jlongArray publicHandle, jlongArray privateHandle)
{
	FORWARD(Int, "generateECKeyPair", "(II" S S "ZZ[J[J)I", sid, oid, label, groupname, extractable,
			persistent, publicHandle, privateHandle)
}

FN(Generator, generateRSAKeyPair)(JNIEnv *env, jclass cls, jint sid, jint bits, jint exponent, jstring label,
		jstring groupname, jboolean extractable, jboolean persistent, jlongArray publicHandle,
		jlongArray privateHandle)
{
	FORWARD(Int, "generateRSAKeyPair", "(III" S S "ZZ[J[J)I", sid, bits, exponent, label, groupname,
			extractable, persistent, publicHandle, privateHandle)
}

FN(Generator, generateAESKey)(JNIEnv *env, jclass cls, jint sid, jint bits, jstring groupname,
		jboolean extractable, jboolean persistent, jlongArray handle)
{
	FORWARD(Int, "generateAESKey", "(II" S "ZZ[J)I", sid, bits, groupname, extractable, persistent, handle)
}

FN(Generator, generateDESKey)(JNIEnv *env, jclass cls, jint sid, jstring groupname, jboolean extractable,
		jboolean persistent, jlongArray handle)
{
	FORWARD(Int, "generateDESKey", "(I" S "ZZ[J)I", sid, groupname, extractable, persistent, handle)
}

/*
 * Stand-in for libsodium-jni's native library (libsodiumjni.so), which no registry serves for this
 * machine. It defines only the natives of org.libsodium.jni.SodiumJNI that AndroidCrypto reaches,
 * each handing on to the system's libsodium with the signature that SodiumJNI declares.
 */
#include <jni.h>
#include <sodium.h>

#define JNI(name) JNIEXPORT jint JNICALL Java_org_libsodium_jni_SodiumJNI_##name
#define IN(array) ((unsigned char *) (*env)->GetByteArrayElements(env, array, NULL))
#define DONE(array, data, mode) (*env)->ReleaseByteArrayElements(env, array, (jbyte *) data, mode)

JNI(sodium_1init)(JNIEnv *env, jclass cls)
{
	return sodium_init();
}

JNIEXPORT void JNICALL Java_org_libsodium_jni_SodiumJNI_randombytes(JNIEnv *env, jclass cls, jbyteArray buffer, jint size)
{
	unsigned char *b = IN(buffer);
	randombytes_buf(b, size);
	DONE(buffer, b, 0);
}

JNI(crypto_1box_1curve25519xsalsa20poly1305_1keypair)(JNIEnv *env, jclass cls, jbyteArray pk, jbyteArray sk)
{
	unsigned char *p = IN(pk), *s = IN(sk);
	int result = crypto_box_curve25519xsalsa20poly1305_keypair(p, s);
	DONE(pk, p, 0);
	DONE(sk, s, 0);
	return result;
}

/* crypto_box and its open share one shape: out, in, length, nonce, public key, secret key */
typedef int (*box_function)(unsigned char *, const unsigned char *, unsigned long long,
		const unsigned char *, const unsigned char *, const unsigned char *);

static jint box(JNIEnv *env, box_function function, jbyteArray out, jbyteArray in, jint length, jbyteArray nonce, jbyteArray pk, jbyteArray sk)
{
	unsigned char *o = IN(out), *i = IN(in), *n = IN(nonce), *p = IN(pk), *s = IN(sk);
	int result = function(o, i, length, n, p, s);
	DONE(out, o, 0);
	DONE(in, i, JNI_ABORT);
	DONE(nonce, n, JNI_ABORT);
	DONE(pk, p, JNI_ABORT);
	DONE(sk, s, JNI_ABORT);
	return result;
}

JNI(crypto_1box_1curve25519xsalsa20poly1305)(JNIEnv *env, jclass cls, jbyteArray c, jbyteArray m, jint mlen, jbyteArray n, jbyteArray pk, jbyteArray sk)
{
	return box(env, crypto_box_curve25519xsalsa20poly1305, c, m, mlen, n, pk, sk);
}

JNI(crypto_1box_1curve25519xsalsa20poly1305_1open)(JNIEnv *env, jclass cls, jbyteArray m, jbyteArray c, jint clen, jbyteArray n, jbyteArray pk, jbyteArray sk)
{
	return box(env, crypto_box_curve25519xsalsa20poly1305_open, m, c, clen, n, pk, sk);
}

JNI(crypto_1scalarmult_1curve25519)(JNIEnv *env, jclass cls, jbyteArray q, jbyteArray n, jbyteArray p)
{
	unsigned char *qb = IN(q), *nb = IN(n), *pb = IN(p);
	int result = crypto_scalarmult_curve25519(qb, nb, pb);
	DONE(q, qb, 0);
	DONE(n, nb, JNI_ABORT);
	DONE(p, pb, JNI_ABORT);
	return result;
}

JNI(crypto_1sign_1ed25519_1seed_1keypair)(JNIEnv *env, jclass cls, jbyteArray pk, jbyteArray sk, jbyteArray seed)
{
	unsigned char *p = IN(pk), *s = IN(sk), *sd = IN(seed);
	int result = crypto_sign_ed25519_seed_keypair(p, s, sd);
	DONE(pk, p, 0);
	DONE(sk, s, 0);
	DONE(seed, sd, JNI_ABORT);
	return result;
}

/* crypto_sign and its open share one shape: out, out length, in, in length, key */
typedef int (*sign_function)(unsigned char *, unsigned long long *, const unsigned char *,
		unsigned long long, const unsigned char *);

static jint sign(JNIEnv *env, sign_function function, jbyteArray out, jintArray outlen, jbyteArray in, jint length, jbyteArray key)
{
	unsigned char *o = IN(out), *i = IN(in), *k = IN(key);
	unsigned long long produced = 0;
	int result = function(o, &produced, i, length, k);
	jint produced_int = (jint) produced;
	(*env)->SetIntArrayRegion(env, outlen, 0, 1, &produced_int);
	DONE(out, o, 0);
	DONE(in, i, JNI_ABORT);
	DONE(key, k, JNI_ABORT);
	return result;
}

JNI(crypto_1sign_1ed25519)(JNIEnv *env, jclass cls, jbyteArray sm, jintArray smlen, jbyteArray m, jint mlen, jbyteArray sk)
{
	return sign(env, crypto_sign_ed25519, sm, smlen, m, mlen, sk);
}

JNI(crypto_1sign_1ed25519_1open)(JNIEnv *env, jclass cls, jbyteArray m, jintArray mlen, jbyteArray sm, jint smlen, jbyteArray pk)
{
	return sign(env, crypto_sign_ed25519_open, m, mlen, sm, smlen, pk);
}

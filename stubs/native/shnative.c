/*
 * STAND-IN for the app's native library libshnative.so -- NOT the real library.
 *
 * It replaces the JNI methods of de.brileno.smarthome.cu.U1/U2/U3/U5 (session crypto),
 * de.brileno.smarthome.ice.AESMMO (ZigBee install-code hash) and the remote-access ("ICE")
 * engine de.brileno.smarthome.ice.AppRvEngine / JingleSession / DataStream.  The crypto is
 * done with OpenSSL 3 libcrypto (EVP APIs); the remote-access engine is replaced by a plain
 * TCP connection to an address taken from a setting.  Built by stubs/native/build.sh.
 *
 * =====================================================================================
 * CRYPTO CONVENTIONS (a stand-in gateway must use exactly these; all JDK-reproducible)
 * =====================================================================================
 * Curve: NIST P-256 = prime256v1 = secp256r1 (JDK: ECGenParameterSpec("secp256r1")).
 * Every number is an unsigned BIG-ENDIAN integer, left-padded with zeros to exactly 32 bytes
 * (JDK: BigInteger.toByteArray() may give 33 bytes with a leading 0x00 or fewer than 32 --
 * strip / left-pad to 32).
 *
 * U3.m1() -> byte[32]
 *     New private key: the scalar d (1 <= d < n), 32 bytes big-endian, from OpenSSL's RNG.
 *     ("KeyGenerator.generate" / "KeyMaterial.generateSecret".)
 * U3.m2(byte[32] d) -> PK(x, y)
 *     Public point Q = d*G; PK.mX = Q.x, PK.mY = Q.y, 32 bytes big-endian each.
 *     On the wire (KeyPairPacket 0x23) a public key is X(32) || Y(32), i.e. the uncompressed
 *     SEC1 point WITHOUT its 0x04 prefix.  Throws IllegalArgumentException if d is not 32
 *     bytes or not in [1, n-1].
 * U2.m1(byte[32] secret, byte[32] salt, byte[32] info) -> byte[32]
 *     ECDH, NOT HKDF: secret = own private scalar d, salt = peer's X, info = peer's Y
 *     (KdfHelper.derive(secret, x, y) == KeyDerivation.deriveKey(secret, x, y)).
 *     Returns the x coordinate of d*P (P = peer point), 32 bytes big-endian -- the raw
 *     ECDH shared secret, identical to JDK KeyAgreement.getInstance("ECDH").generateSecret().
 *     Throws IllegalArgumentException if the lengths are wrong or P is not on the curve.
 *     Session key (computed in Java by app.device2.KeyDerivation, not here):
 *         key = first 16 bytes of SHA-256(ECDH shared secret).
 * U5.m1(byte[] data) -> byte[32]
 *     SHA-256(data).
 * U1: ONE process-wide AES-128 session cipher (mutex-protected; the key is never returned).
 *     Mode: AES-128-ECB, no padding: every 16-byte block is encrypted on its own
 *     (JDK: Cipher.getInstance("AES/ECB/NoPadding")).  No IV, no chaining between blocks or
 *     frames.
 *   U1.m1(byte[] input, byte[] buffer)       ("ByteOps.overwrite(key, zeros)")
 *     Installs input[0..16) as the session key (input must be >= 16 bytes, normally exactly
 *     the 16-byte key from KeyDerivation.deriveKey), replacing any previous key; then
 *     overwrites input[0..min(input.length, buffer.length)) with buffer's bytes (the caller
 *     passes 16 zero bytes, so Java's copy of the key is wiped).  buffer is not an IV.
 *   U1.m2(byte[] buffer)                      ("ByteOps.encryptInPlace(array)")
 *     Encrypts the whole array in place; length must be a multiple of 16.
 *   U1.m3(byte[] buffer)
 *     Decrypts the whole array in place; length must be a multiple of 16.
 *   U1.m4(byte[] buffer, int aStart, int aLen) ("ByteOps.decryptInPlace(array, off, len)")
 *     Decrypts buffer[aStart .. aStart+aLen) in place; aLen must be a multiple of 16.
 *   m2/m3/m4 throw IllegalStateException when no key has been installed, and
 *   IllegalArgumentException on a bad length or range.  On the wire every payload sent with
 *   flag bit 0b10 (flags 3) is the zero-padded payload encrypted this way, both directions.
 * AESMMO.calculate(byte[] data) -> byte[16]
 *     ZigBee AES-MMO hash (ZigBee spec, Matyas-Meyer-Oseas over AES-128, "install code ->
 *     link key" transform; data is the whole install code INCLUDING its 2-byte CRC):
 *       pad: M || 0x80 || 0x00... || L, where for a bit length l < 2^16 L is l as 16 bits
 *            big-endian and the zeros make the padded length a multiple of 16 bytes
 *            (l+1+k = 112 mod 128 bits); for 2^16 <= l < 2^32 L is l as 32 bits big-endian
 *            followed by 16 zero bits (l+1+k = 80 mod 128 bits);
 *       H0 = 16 zero bytes; for each 16-byte block Mi: Hi = AES-128-ECB-Encrypt(key=Hi-1, Mi)
 *            XOR Mi; result = last H (16 bytes).
 *     Test vector: 83FED3407A939723A5C639B26916D505C3B5 -> 66B6900981E1EE3CA4206B6B861C02BB.
 *     (Install-code hash stored as IcHash = SHA-256(AES-MMO(code))[0..16], done in Java.)
 *
 * =====================================================================================
 * REMOTE-ACCESS ENGINE STAND-IN (AppRvEngine / JingleSession / DataStream)
 * =====================================================================================
 * There is no rendezvous server.  The relay address is a setting, read when a session is
 * created: Java system property "shnative.relay", else environment variable SHNATIVE_RELAY,
 * form "host:port" (or "[v6addr]:port").  No address is built in: when neither is set,
 * session creation fails.
 *   nativeInitLogging(Logger)   keeps the logger (global ref); the library logs through
 *                               logger.log(level, "shnative", msg), level = Android priority
 *                               (3 debug, 4 info, 5 warn, 6 error).
 *   createNativeInstance(l)     returns a handle (keeps l as a global ref).
 *   nativeConnect(h)            "logs on" at once: calls l.onConnected() then
 *                               l.onLogonCompleted() on the calling thread.
 *   nativeDisconnect(h)         if connected: calls l.onDisconnected().
 *   disposeNativeInstance(h)    drops the listener; later calls on h do nothing.
 *   nativeCreateJingeSession(h, presenceId, jl, sessionData)
 *                               opens the TCP connection to the relay address on the calling
 *                               thread; returns a new JingleSession (default constructor,
 *                               mNativeHandle set by native code) or null on failure.
 *                               presenceId and sessionData are only logged (NOT sent).
 *   nativeCreateJingeSessionAsync(..., cl)  same on a new thread, then
 *                               cl.onJingleSessionCreated(session) or
 *                               cl.onCreateJingleSessionFailed(), from that thread.
 *   JingleSession.nativeCreateTunnel(h, name, dl)
 *                               returns a new DataStream (default constructor,
 *                               mNativeHandle set) using the session's connection (a second
 *                               tunnel opens a new connection; if that fails the stream only
 *                               reports onClosed and nativeGetError gives the errno); null if
 *                               the session is closed.
 *                               A reader thread then calls, from that thread:
 *                               dl.onConnected(ds), dl.onDataWritable(ds), then
 *                               dl.onDataReadable(ds) whenever bytes are waiting (again after
 *                               each read until drained), and dl.onClosed(ds) once when the
 *                               peer closes or the connection fails (not after nativeClose).
 *   JingleSession.nativeClose(h) closes its tunnels (without their onClosed) and calls
 *                               jl.onSessionClosed(session) once.
 *   JingleSession.nativeDispose(h) closes it if needed, calls jl.onSessionDestroyed(session).
 *   DataStream.nativeWrite(h, data)  writes all bytes (blocking); returns data.length, or -1.
 *   DataStream.nativeRead(h, data)   reads what is waiting, at most data.length bytes, without
 *                               blocking; returns the count, 0 if nothing is waiting, -1 at
 *                               end of stream / closed / error.
 *   DataStream.nativeClose(h)   closes the connection locally.
 *   DataStream.nativeGetError(h) 0, or the errno of the last failure (e.g. ECONNREFUSED).
 *   DataStream.nativeDispose(h) closes and frees.  Handle 0 makes every call a no-op / -1.
 * The bytes in the tunnel are exactly the app's frames (same framing as on the LAN); there
 * is no preamble.  Lifetimes: an engine struct is never freed (its Java handle is final);
 * a session is freed by nativeDispose; a stream by nativeDispose once its reader thread
 * has ended (a stream never disposed keeps ~100 bytes, not its socket).
 */

#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/param_build.h>

#define COORD 32
#define BLOCK 16

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ------------------------------------------------------------------ helpers */

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    if ((*env)->ExceptionCheck(env))
        return;
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static void throw_arg(JNIEnv *env, const char *msg)
{
    throw_new(env, "java/lang/IllegalArgumentException", msg);
}

/* Copies a Java byte array into a new malloc'd buffer (at least 1 byte allocated). */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray a, jsize *len)
{
    if (a == NULL) {
        throw_new(env, "java/lang/NullPointerException", "byte array is null");
        return NULL;
    }
    *len = (*env)->GetArrayLength(env, a);
    unsigned char *p = malloc((size_t)*len + 1);
    if (p == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "shnative");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)p);
    return p;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, jsize len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
    return a;
}

/* ------------------------------------------------------------------ logging */

static jobject g_logger; /* global ref to AppRvEngine.Logger, or NULL */
static pthread_mutex_t g_log_mu = PTHREAD_MUTEX_INITIALIZER;

enum { LOG_DEBUG = 3, LOG_INFO = 4, LOG_WARN = 5, LOG_ERROR = 6 };

static void logf_(JNIEnv *env, int level, const char *fmt, ...)
    __attribute__((format(printf, 3, 4)));

static void logf_(JNIEnv *env, int level, const char *fmt, ...)
{
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);

    if ((*env)->ExceptionCheck(env))
        return; /* no Java calls while an exception is pending */
    pthread_mutex_lock(&g_log_mu);
    jobject logger = g_logger ? (*env)->NewLocalRef(env, g_logger) : NULL;
    pthread_mutex_unlock(&g_log_mu);
    if (logger == NULL)
        return;
    jclass c = (*env)->GetObjectClass(env, logger);
    jmethodID m = (*env)->GetMethodID(env, c, "log", "(ILjava/lang/String;Ljava/lang/String;)V");
    jstring tag = (*env)->NewStringUTF(env, "shnative");
    jstring text = (*env)->NewStringUTF(env, msg);
    if (m != NULL && tag != NULL && text != NULL)
        (*env)->CallVoidMethod(env, logger, m, (jint)level, tag, text);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env); /* a failing logger must not break the caller */
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, logger);
}

JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_AppRvEngine_nativeInitLogging(JNIEnv *env, jclass cls, jobject logger)
{
    (void)cls;
    jobject ref = logger ? (*env)->NewGlobalRef(env, logger) : NULL;
    pthread_mutex_lock(&g_log_mu);
    jobject old = g_logger;
    g_logger = ref;
    pthread_mutex_unlock(&g_log_mu);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
    logf_(env, LOG_INFO, "stand-in native library (%s) logging started", OpenSSL_version(OPENSSL_VERSION));
}

/* ------------------------------------------------------------------ SHA-256 (U5) */

JNIEXPORT jbyteArray JNICALL
Java_de_brileno_smarthome_cu_U5_m1(JNIEnv *env, jclass cls, jbyteArray data)
{
    (void)cls;
    jsize len;
    unsigned char *p = get_bytes(env, data, &len);
    if (p == NULL)
        return NULL;
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdlen = 0;
    int ok = EVP_Digest(p, (size_t)len, md, &mdlen, EVP_sha256(), NULL);
    free(p);
    if (!ok || mdlen != 32) {
        throw_new(env, "java/lang/IllegalStateException", "SHA-256 failed");
        return NULL;
    }
    return new_bytes(env, md, 32);
}

/* ------------------------------------------------------------------ P-256 (U3, U2) */

/* Checks 1 <= d < n and computes Q = d*G into x, y (32 bytes big-endian each). */
static int p256_public(const unsigned char d32[COORD], unsigned char x[COORD], unsigned char y[COORD])
{
    int ok = 0;
    EC_GROUP *grp = EC_GROUP_new_by_curve_name(NID_X9_62_prime256v1);
    BN_CTX *bctx = BN_CTX_new();
    BIGNUM *d = BN_bin2bn(d32, COORD, NULL);
    BIGNUM *bx = BN_new(), *by = BN_new();
    EC_POINT *q = grp ? EC_POINT_new(grp) : NULL;
    if (grp == NULL || bctx == NULL || d == NULL || bx == NULL || by == NULL || q == NULL)
        goto out;
    if (BN_is_zero(d) || BN_cmp(d, EC_GROUP_get0_order(grp)) >= 0)
        goto out;
    if (!EC_POINT_mul(grp, q, d, NULL, NULL, bctx))
        goto out;
    if (!EC_POINT_get_affine_coordinates(grp, q, bx, by, bctx))
        goto out;
    ok = BN_bn2binpad(bx, x, COORD) == COORD && BN_bn2binpad(by, y, COORD) == COORD;
out:
    EC_POINT_free(q);
    BN_free(by);
    BN_free(bx);
    BN_clear_free(d);
    BN_CTX_free(bctx);
    EC_GROUP_free(grp);
    return ok;
}

/* Builds an EVP_PKEY on P-256 from the public point (x, y) and, if d32 != NULL, the scalar. */
static EVP_PKEY *p256_pkey(const unsigned char *d32, const unsigned char x[COORD], const unsigned char y[COORD])
{
    unsigned char pub[1 + 2 * COORD];
    pub[0] = 0x04; /* uncompressed SEC1 point */
    memcpy(pub + 1, x, COORD);
    memcpy(pub + 1 + COORD, y, COORD);

    EVP_PKEY *pkey = NULL;
    BIGNUM *d = d32 ? BN_bin2bn(d32, COORD, NULL) : NULL;
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL);
    if (bld == NULL || ctx == NULL || (d32 != NULL && d == NULL))
        goto out;
    if (!OSSL_PARAM_BLD_push_utf8_string(bld, OSSL_PKEY_PARAM_GROUP_NAME, "prime256v1", 0)
        || !OSSL_PARAM_BLD_push_octet_string(bld, OSSL_PKEY_PARAM_PUB_KEY, pub, sizeof pub)
        || (d != NULL && !OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PRIV_KEY, d)))
        goto out;
    params = OSSL_PARAM_BLD_to_param(bld);
    if (params == NULL || EVP_PKEY_fromdata_init(ctx) <= 0)
        goto out;
    if (EVP_PKEY_fromdata(ctx, &pkey, d ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params) <= 0)
        pkey = NULL;
out:
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    BN_clear_free(d);
    return pkey;
}

/* U3.m1(): new private scalar, 32 bytes big-endian. */
JNIEXPORT jbyteArray JNICALL
Java_de_brileno_smarthome_cu_U3_m1(JNIEnv *env, jclass cls)
{
    (void)cls;
    unsigned char d32[COORD];
    BIGNUM *d = NULL;
    EVP_PKEY *pkey = EVP_EC_gen("P-256");
    int ok = pkey != NULL
        && EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_PRIV_KEY, &d) > 0
        && BN_bn2binpad(d, d32, COORD) == COORD;
    BN_clear_free(d);
    EVP_PKEY_free(pkey);
    if (!ok) {
        throw_new(env, "java/lang/IllegalStateException", "P-256 key generation failed");
        return NULL;
    }
    jbyteArray r = new_bytes(env, d32, COORD);
    OPENSSL_cleanse(d32, sizeof d32);
    return r;
}

/* U3.m2(d): PK(x, y) of d*G. */
JNIEXPORT jobject JNICALL
Java_de_brileno_smarthome_cu_U3_m2(JNIEnv *env, jclass cls, jbyteArray buffer)
{
    (void)cls;
    jsize len;
    unsigned char *d = get_bytes(env, buffer, &len);
    if (d == NULL)
        return NULL;
    unsigned char x[COORD], y[COORD];
    int ok = len == COORD && p256_public(d, x, y);
    OPENSSL_cleanse(d, (size_t)len);
    free(d);
    if (!ok) {
        throw_arg(env, "private key must be 32 bytes, big-endian, in [1, n-1] of P-256");
        return NULL;
    }
    jclass pk = (*env)->FindClass(env, "de/brileno/smarthome/cu/PK");
    if (pk == NULL)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, pk, "<init>", "([B[B)V");
    if (ctor == NULL)
        return NULL;
    jbyteArray jx = new_bytes(env, x, COORD);
    jbyteArray jy = jx ? new_bytes(env, y, COORD) : NULL;
    if (jy == NULL)
        return NULL;
    return (*env)->NewObject(env, pk, ctor, jx, jy);
}

/* U2.m1(secret, salt, info) = ECDH(d = secret, peer = (salt, info)) -> shared x, 32 bytes. */
JNIEXPORT jbyteArray JNICALL
Java_de_brileno_smarthome_cu_U2_m1(JNIEnv *env, jclass cls, jbyteArray secret, jbyteArray salt, jbyteArray info)
{
    (void)cls;
    jsize ld = 0, lx = 0, ly = 0;
    unsigned char *d = get_bytes(env, secret, &ld);
    unsigned char *px = d ? get_bytes(env, salt, &lx) : NULL;
    unsigned char *py = px ? get_bytes(env, info, &ly) : NULL;
    unsigned char shared[COORD];
    size_t slen = sizeof shared;
    int ok = 0;
    const char *why = "ECDH failed";
    EVP_PKEY *own = NULL, *peer = NULL;
    EVP_PKEY_CTX *ctx = NULL;

    if (py == NULL)
        goto out;
    if (ld != COORD || lx != COORD || ly != COORD) {
        why = "secret, x and y must be 32 bytes each";
        goto out;
    }
    unsigned char ox[COORD], oy[COORD];
    if (!p256_public(d, ox, oy)) {
        why = "secret is not a valid P-256 private key";
        goto out;
    }
    own = p256_pkey(d, ox, oy);
    peer = p256_pkey(NULL, px, py); /* fails if (x, y) is not on the curve */
    if (own == NULL || peer == NULL) {
        why = own ? "peer point is not on P-256" : "bad private key";
        goto out;
    }
    ctx = EVP_PKEY_CTX_new_from_pkey(NULL, own, NULL);
    if (ctx == NULL || EVP_PKEY_derive_init(ctx) <= 0
        || EVP_PKEY_derive_set_peer_ex(ctx, peer, 1) <= 0
        || EVP_PKEY_derive(ctx, shared, &slen) <= 0 || slen != COORD)
        goto out;
    ok = 1;
out:
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(peer);
    EVP_PKEY_free(own);
    if (d) {
        OPENSSL_cleanse(d, (size_t)ld);
        free(d);
    }
    free(px);
    free(py);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    if (!ok) {
        throw_arg(env, why);
        return NULL;
    }
    jbyteArray r = new_bytes(env, shared, COORD);
    OPENSSL_cleanse(shared, sizeof shared);
    return r;
}

/* ------------------------------------------------------------------ AES-128-ECB (U1) */

static pthread_mutex_t g_key_mu = PTHREAD_MUTEX_INITIALIZER;
static unsigned char g_key[BLOCK];
static int g_have_key;

/* In-place AES-128-ECB over len bytes (a multiple of 16). */
static int aes_ecb(const unsigned char key[BLOCK], int enc, unsigned char *buf, int len)
{
    int ok = 0, n1 = 0, n2 = 0;
    unsigned char *out = malloc((size_t)len + BLOCK);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (out == NULL || ctx == NULL)
        goto done;
    if (EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL, enc) != 1
        || EVP_CIPHER_CTX_set_padding(ctx, 0) != 1
        || EVP_CipherUpdate(ctx, out, &n1, buf, len) != 1
        || EVP_CipherFinal_ex(ctx, out + n1, &n2) != 1 || n1 + n2 != len)
        goto done;
    memcpy(buf, out, (size_t)len);
    ok = 1;
done:
    EVP_CIPHER_CTX_free(ctx);
    if (out) {
        OPENSSL_cleanse(out, (size_t)len + BLOCK);
        free(out);
    }
    return ok;
}

/* U1.m1(input, buffer): install input[0..16) as the session key, then overwrite input with buffer. */
JNIEXPORT void JNICALL
Java_de_brileno_smarthome_cu_U1_m1(JNIEnv *env, jclass cls, jbyteArray input, jbyteArray buffer)
{
    (void)cls;
    if (input == NULL || buffer == NULL) {
        throw_new(env, "java/lang/NullPointerException", "key or buffer is null");
        return;
    }
    jsize klen = (*env)->GetArrayLength(env, input);
    if (klen < BLOCK) {
        throw_arg(env, "session key must be at least 16 bytes");
        return;
    }
    unsigned char key[BLOCK];
    (*env)->GetByteArrayRegion(env, input, 0, BLOCK, (jbyte *)key);
    pthread_mutex_lock(&g_key_mu);
    memcpy(g_key, key, BLOCK);
    g_have_key = 1;
    pthread_mutex_unlock(&g_key_mu);
    OPENSSL_cleanse(key, sizeof key);

    jsize blen;
    unsigned char *b = get_bytes(env, buffer, &blen);
    if (b == NULL)
        return;
    (*env)->SetByteArrayRegion(env, input, 0, blen < klen ? blen : klen, (const jbyte *)b);
    free(b);
}

static void u1_crypt(JNIEnv *env, jbyteArray buffer, jint start, jint len, int enc)
{
    if (buffer == NULL) {
        throw_new(env, "java/lang/NullPointerException", "buffer is null");
        return;
    }
    jsize total = (*env)->GetArrayLength(env, buffer);
    if (start < 0 || len < 0 || start > total || len > total - start) {
        throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "range outside the buffer");
        return;
    }
    if (len % BLOCK != 0) {
        throw_arg(env, "length must be a multiple of 16");
        return;
    }
    unsigned char key[BLOCK];
    pthread_mutex_lock(&g_key_mu);
    int have = g_have_key;
    memcpy(key, g_key, BLOCK);
    pthread_mutex_unlock(&g_key_mu);
    if (!have) {
        throw_new(env, "java/lang/IllegalStateException", "no session key installed (U1.m1)");
        return;
    }
    if (len == 0)
        return;
    unsigned char *p = malloc((size_t)len);
    if (p == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "shnative");
        return;
    }
    (*env)->GetByteArrayRegion(env, buffer, start, len, (jbyte *)p);
    if (aes_ecb(key, enc, p, len))
        (*env)->SetByteArrayRegion(env, buffer, start, len, (const jbyte *)p);
    else
        throw_new(env, "java/lang/IllegalStateException", "AES failed");
    OPENSSL_cleanse(key, sizeof key);
    free(p);
}

/* U1.m2(buffer): encrypt the whole buffer in place. */
JNIEXPORT void JNICALL
Java_de_brileno_smarthome_cu_U1_m2(JNIEnv *env, jclass cls, jbyteArray buffer)
{
    (void)cls;
    u1_crypt(env, buffer, 0, buffer ? (*env)->GetArrayLength(env, buffer) : 0, 1);
}

/* U1.m3(buffer): decrypt the whole buffer in place. */
JNIEXPORT void JNICALL
Java_de_brileno_smarthome_cu_U1_m3(JNIEnv *env, jclass cls, jbyteArray buffer)
{
    (void)cls;
    u1_crypt(env, buffer, 0, buffer ? (*env)->GetArrayLength(env, buffer) : 0, 0);
}

/* U1.m4(buffer, aStart, aLen): decrypt buffer[aStart, aStart + aLen) in place. */
JNIEXPORT void JNICALL
Java_de_brileno_smarthome_cu_U1_m4(JNIEnv *env, jclass cls, jbyteArray buffer, jint aStart, jint aLen)
{
    (void)cls;
    u1_crypt(env, buffer, aStart, aLen, 0);
}

/* ------------------------------------------------------------------ AES-MMO (AESMMO) */

JNIEXPORT jbyteArray JNICALL
Java_de_brileno_smarthome_ice_AESMMO_calculate(JNIEnv *env, jclass cls, jbyteArray data)
{
    (void)cls;
    jsize len;
    unsigned char *m = get_bytes(env, data, &len);
    if (m == NULL)
        return NULL;
    unsigned long long bits = (unsigned long long)len * 8;
    if (bits >= (1ULL << 32)) {
        free(m);
        throw_arg(env, "AES-MMO input too long");
        return NULL;
    }
    /* trailer: 2-byte length (short messages) or 4-byte length + 2 zero bytes */
    size_t trailer = bits < (1ULL << 16) ? 2 : 6;
    size_t plen = ((size_t)len + 1 + trailer + BLOCK - 1) / BLOCK * BLOCK;
    unsigned char *p = calloc(plen, 1);
    if (p == NULL) {
        free(m);
        throw_new(env, "java/lang/OutOfMemoryError", "shnative");
        return NULL;
    }
    memcpy(p, m, (size_t)len);
    free(m);
    p[len] = 0x80;
    if (trailer == 2) {
        p[plen - 2] = (unsigned char)(bits >> 8);
        p[plen - 1] = (unsigned char)bits;
    } else {
        p[plen - 6] = (unsigned char)(bits >> 24);
        p[plen - 5] = (unsigned char)(bits >> 16);
        p[plen - 4] = (unsigned char)(bits >> 8);
        p[plen - 3] = (unsigned char)bits;
    }

    unsigned char h[BLOCK] = {0}, e[BLOCK];
    int ok = 1;
    for (size_t off = 0; ok && off < plen; off += BLOCK) {
        memcpy(e, p + off, BLOCK);
        ok = aes_ecb(h, 1, e, BLOCK); /* E(key = H[i-1], M[i]) */
        for (int i = 0; i < BLOCK; i++)
            h[i] = e[i] ^ p[off + i];
    }
    free(p);
    if (!ok) {
        throw_new(env, "java/lang/IllegalStateException", "AES failed");
        return NULL;
    }
    return new_bytes(env, h, BLOCK);
}

/* ------------------------------------------------------------------ remote-access engine */

#define CONNECT_TIMEOUT_MS 10000

/* Calls a void method on obj.  On a thread of our own (own_thread != 0) a Java exception is
 * printed and cleared; on a caller's thread it stays pending and later calls are skipped. */
static void call_void(JNIEnv *env, int own_thread, jobject obj, const char *name, const char *sig, ...)
{
    if (obj == NULL || (*env)->ExceptionCheck(env))
        return;
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m != NULL) {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, obj, m, ap);
        va_end(ap);
    }
    (*env)->DeleteLocalRef(env, c);
    if (own_thread && (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static JNIEnv *attach_thread(void)
{
    JNIEnv *env = NULL;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK)
        return NULL;
    return env;
}

/* The relay address setting: system property "shnative.relay", else $SHNATIVE_RELAY. */
static int relay_setting(JNIEnv *env, char *out, size_t n)
{
    out[0] = 0;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
                                                   "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = gp ? (*env)->NewStringUTF(env, "shnative.relay") : NULL;
    jstring val = key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, key) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        val = NULL;
    }
    if (val != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, val, NULL);
        if (s != NULL) {
            snprintf(out, n, "%s", s);
            (*env)->ReleaseStringUTFChars(env, val, s);
        }
    }
    if (out[0] == 0) {
        const char *e = getenv("SHNATIVE_RELAY");
        if (e != NULL)
            snprintf(out, n, "%s", e);
    }
    return out[0] != 0;
}

/* "host:port" or "[v6]:port" -> host, port. */
static int split_hostport(const char *s, char *host, size_t hn, char *port, size_t pn)
{
    const char *start = s, *colon;
    size_t hl;
    if (s[0] == '[') {
        const char *end = strchr(s, ']');
        if (end == NULL || end[1] != ':')
            return 0;
        start = s + 1;
        hl = (size_t)(end - start);
        colon = end + 1;
    } else {
        colon = strrchr(s, ':');
        if (colon == NULL)
            return 0;
        hl = (size_t)(colon - s);
        if (memchr(s, ':', hl) != NULL)
            return 0; /* bare IPv6 address: needs brackets */
    }
    size_t pl = strlen(colon + 1);
    if (hl == 0 || hl >= hn || pl == 0 || pl >= pn || strspn(colon + 1, "0123456789") != pl)
        return 0;
    memcpy(host, start, hl);
    host[hl] = 0;
    memcpy(port, colon + 1, pl + 1);
    return 1;
}

/* Opens a blocking TCP connection to relay ("host:port"); returns the fd or -1 with *err set. */
static int tcp_connect(const char *relay, int *err)
{
    char host[256], port[16];
    if (!split_hostport(relay, host, sizeof host, port, sizeof port)) {
        *err = EINVAL;
        return -1;
    }
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0 || res == NULL) {
        *err = EHOSTUNREACH;
        return -1;
    }
    int fd = -1;
    *err = ECONNREFUSED;
    for (struct addrinfo *ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) {
            *err = errno;
            continue;
        }
        int fl = fcntl(fd, F_GETFL);
        fcntl(fd, F_SETFL, fl | O_NONBLOCK);
        int e = 0;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0) {
            e = errno;
            if (e == EINPROGRESS) {
                struct pollfd p = { fd, POLLOUT, 0 };
                int r;
                do
                    r = poll(&p, 1, CONNECT_TIMEOUT_MS);
                while (r < 0 && errno == EINTR);
                socklen_t sl = sizeof e;
                if (r == 0)
                    e = ETIMEDOUT;
                else if (r < 0)
                    e = errno;
                else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &sl) < 0)
                    e = errno;
            }
        }
        if (e == 0) {
            fcntl(fd, F_SETFL, fl);
            int one = 1;
            setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
            *err = 0;
            break;
        }
        *err = e;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/* Creates a Java object of class cls with its no-argument constructor and sets mNativeHandle. */
static jobject new_handle_object(JNIEnv *env, jclass cls, void *handle)
{
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jfieldID fid = ctor ? (*env)->GetFieldID(env, cls, "mNativeHandle", "J") : NULL;
    jobject o = fid ? (*env)->NewObject(env, cls, ctor) : NULL;
    if (o != NULL)
        (*env)->SetLongField(env, o, fid, (jlong)(intptr_t)handle);
    return o;
}

/* ---- DataStream */

typedef struct stream {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    int fd;              /* -1 once closed for good */
    int closed;          /* closed locally (nativeClose / session close / dispose) */
    int done;            /* reader thread finished */
    int busy;            /* calls using fd right now */
    int err;             /* errno of the last failure, 0 if none */
    unsigned long reads; /* nativeRead calls so far */
    int refs;            /* Java handle + reader thread + owning session */
    jobject jstream;     /* global refs, owned by the reader thread */
    jobject listener;
    struct stream *next; /* in the owning session's list */
} stream_t;

static void stream_release_fd(stream_t *s) /* with s->mu held */
{
    if (s->done && s->busy == 0 && s->fd >= 0) {
        close(s->fd);
        s->fd = -1;
    }
}

static void stream_unref(stream_t *s)
{
    pthread_mutex_lock(&s->mu);
    int left = --s->refs;
    pthread_mutex_unlock(&s->mu);
    if (left > 0)
        return;
    if (s->fd >= 0)
        close(s->fd);
    pthread_cond_destroy(&s->cv);
    pthread_mutex_destroy(&s->mu);
    free(s);
}

static void stream_close(stream_t *s)
{
    pthread_mutex_lock(&s->mu);
    if (!s->closed) {
        s->closed = 1;
        if (s->fd >= 0)
            shutdown(s->fd, SHUT_RDWR);
        pthread_cond_broadcast(&s->cv);
    }
    pthread_mutex_unlock(&s->mu);
}

/* Takes fd for a use outside the lock; -1 if the stream is closed. */
static int stream_begin(stream_t *s)
{
    pthread_mutex_lock(&s->mu);
    int fd = (s->closed || s->fd < 0) ? -1 : s->fd;
    if (fd >= 0)
        s->busy++;
    pthread_mutex_unlock(&s->mu);
    return fd;
}

static void stream_end(stream_t *s, int err, int was_read)
{
    pthread_mutex_lock(&s->mu);
    s->busy--;
    if (err)
        s->err = err;
    if (was_read) {
        s->reads++;
        pthread_cond_broadcast(&s->cv);
    }
    stream_release_fd(s);
    pthread_mutex_unlock(&s->mu);
}

static void *stream_reader(void *arg)
{
    stream_t *s = arg;
    JNIEnv *env = attach_thread();
    if (env != NULL) {
        pthread_mutex_lock(&s->mu);
        int failed = s->fd < 0;
        pthread_mutex_unlock(&s->mu);
        if (failed) {
            call_void(env, 1, s->listener, "onClosed", "(Lde/brileno/smarthome/ice/DataStream;)V", s->jstream);
        } else {
            call_void(env, 1, s->listener, "onConnected", "(Lde/brileno/smarthome/ice/DataStream;)V", s->jstream);
            call_void(env, 1, s->listener, "onDataWritable", "(Lde/brileno/smarthome/ice/DataStream;)V", s->jstream);
        }
        while (!failed) {
            int fd = stream_begin(s);
            if (fd < 0)
                break;
            struct pollfd p = { fd, POLLIN, 0 };
            int r = poll(&p, 1, 1000), event = 0, e = 0; /* event: 1 readable, 2 end/error */
            if (r > 0) {
                char c;
                ssize_t n = recv(fd, &c, 1, MSG_PEEK | MSG_DONTWAIT);
                if (n > 0)
                    event = 1;
                else if (n == 0)
                    event = 2;
                else if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR)
                    event = 2, e = errno;
            } else if (r < 0 && errno != EINTR) {
                event = 2, e = errno;
            }
            pthread_mutex_lock(&s->mu);
            s->busy--;
            int closed = s->closed;
            unsigned long gen = s->reads;
            if (e)
                s->err = e;
            pthread_mutex_unlock(&s->mu);
            if (closed)
                break; /* closed locally: no onClosed */
            if (event == 1) {
                call_void(env, 1, s->listener, "onDataReadable", "(Lde/brileno/smarthome/ice/DataStream;)V", s->jstream);
                /* wait until the app has read (or closed) before looking again */
                pthread_mutex_lock(&s->mu);
                while (s->reads == gen && !s->closed)
                    pthread_cond_wait(&s->cv, &s->mu);
                pthread_mutex_unlock(&s->mu);
            } else if (event == 2) {
                logf_(env, LOG_INFO, "tunnel closed by peer%s%s", e ? ": " : "", e ? strerror(e) : "");
                call_void(env, 1, s->listener, "onClosed", "(Lde/brileno/smarthome/ice/DataStream;)V", s->jstream);
                break;
            }
        }
        (*env)->DeleteGlobalRef(env, s->jstream);
        (*env)->DeleteGlobalRef(env, s->listener);
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    pthread_mutex_lock(&s->mu);
    s->done = 1;
    s->jstream = s->listener = NULL;
    stream_release_fd(s);
    pthread_mutex_unlock(&s->mu);
    stream_unref(s);
    return NULL;
}

static stream_t *stream_of(jlong h)
{
    return (stream_t *)(intptr_t)h;
}

JNIEXPORT jint JNICALL
Java_de_brileno_smarthome_ice_DataStream_nativeWrite(JNIEnv *env, jobject thiz, jlong h, jbyteArray data)
{
    (void)thiz;
    stream_t *s = stream_of(h);
    if (s == NULL || data == NULL)
        return -1;
    jsize len;
    unsigned char *p = get_bytes(env, data, &len);
    if (p == NULL)
        return -1;
    int fd = stream_begin(s);
    if (fd < 0) {
        free(p);
        return -1;
    }
    jsize off = 0;
    int e = 0;
    while (off < len) {
        ssize_t n = send(fd, p + off, (size_t)(len - off), MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0) {
            e = errno;
            break;
        }
        off += (jsize)n;
    }
    stream_end(s, e, 0);
    free(p);
    if (e) {
        logf_(env, LOG_WARN, "tunnel write failed: %s", strerror(e));
        return -1;
    }
    return len;
}

JNIEXPORT jint JNICALL
Java_de_brileno_smarthome_ice_DataStream_nativeRead(JNIEnv *env, jobject thiz, jlong h, jbyteArray data)
{
    (void)thiz;
    stream_t *s = stream_of(h);
    if (s == NULL || data == NULL)
        return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len == 0)
        return 0;
    unsigned char *p = malloc((size_t)len);
    if (p == NULL)
        return -1;
    int fd = stream_begin(s);
    if (fd < 0) {
        free(p);
        return -1;
    }
    ssize_t n;
    do
        n = recv(fd, p, (size_t)len, MSG_DONTWAIT);
    while (n < 0 && errno == EINTR);
    int e = 0, result;
    if (n > 0)
        result = (int)n;
    else if (n == 0)
        result = -1; /* end of stream */
    else if (errno == EAGAIN || errno == EWOULDBLOCK)
        result = 0;
    else
        result = -1, e = errno;
    stream_end(s, e, 1);
    if (result > 0)
        (*env)->SetByteArrayRegion(env, data, 0, result, (const jbyte *)p);
    free(p);
    return result;
}

JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_DataStream_nativeClose(JNIEnv *env, jobject thiz, jlong h)
{
    (void)env;
    (void)thiz;
    if (h != 0)
        stream_close(stream_of(h));
}

JNIEXPORT jint JNICALL
Java_de_brileno_smarthome_ice_DataStream_nativeGetError(JNIEnv *env, jobject thiz, jlong h)
{
    (void)env;
    (void)thiz;
    stream_t *s = stream_of(h);
    if (s == NULL)
        return EBADF;
    pthread_mutex_lock(&s->mu);
    int e = s->err;
    pthread_mutex_unlock(&s->mu);
    return e;
}

JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_DataStream_nativeDispose(JNIEnv *env, jobject thiz, jlong h)
{
    (void)env;
    (void)thiz;
    stream_t *s = stream_of(h);
    if (s == NULL)
        return;
    stream_close(s);
    stream_unref(s); /* the Java handle's reference */
}

/* ---- JingleSession */

typedef struct session {
    pthread_mutex_t mu;
    int closed;
    int fd;             /* connection made when the session was created, until a tunnel takes it */
    char relay[256];
    jobject listener;   /* global ref to the JingleSessionListener */
    stream_t *streams;  /* each holds a reference for this list */
} session_t;

static session_t *session_new(JNIEnv *env, int fd, const char *relay, jobject listener)
{
    session_t *ss = calloc(1, sizeof *ss);
    if (ss == NULL)
        return NULL;
    pthread_mutex_init(&ss->mu, NULL);
    ss->fd = fd;
    snprintf(ss->relay, sizeof ss->relay, "%s", relay);
    ss->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    return ss;
}

static void session_free(JNIEnv *env, session_t *ss)
{
    if (ss->fd >= 0)
        close(ss->fd);
    for (stream_t *s = ss->streams, *next; s != NULL; s = next) {
        next = s->next;
        stream_unref(s);
    }
    if (ss->listener)
        (*env)->DeleteGlobalRef(env, ss->listener);
    pthread_mutex_destroy(&ss->mu);
    free(ss);
}

/* Marks the session closed, closes its tunnels; returns 1 if it was open. */
static int session_close(session_t *ss)
{
    pthread_mutex_lock(&ss->mu);
    int was_open = !ss->closed;
    ss->closed = 1;
    if (ss->fd >= 0) {
        close(ss->fd);
        ss->fd = -1;
    }
    for (stream_t *s = ss->streams; s != NULL; s = s->next)
        stream_close(s);
    pthread_mutex_unlock(&ss->mu);
    return was_open;
}

JNIEXPORT jobject JNICALL
Java_de_brileno_smarthome_ice_JingleSession_nativeCreateTunnel(JNIEnv *env, jobject thiz, jlong h, jstring name, jobject listener)
{
    (void)thiz;
    session_t *ss = (session_t *)(intptr_t)h;
    if (ss == NULL)
        return NULL;
    pthread_mutex_lock(&ss->mu);
    int closed = ss->closed, fd = ss->fd;
    ss->fd = -1;
    char relay[256];
    memcpy(relay, ss->relay, sizeof relay);
    pthread_mutex_unlock(&ss->mu);
    if (closed)
        return NULL;

    const char *tn = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    logf_(env, LOG_DEBUG, "create tunnel \"%s\"", tn ? tn : "");
    if (tn)
        (*env)->ReleaseStringUTFChars(env, name, tn);

    int err = 0;
    if (fd < 0) { /* a further tunnel: open a new connection */
        fd = tcp_connect(relay, &err);
        if (fd < 0)
            logf_(env, LOG_WARN, "tunnel to %s failed: %s", relay, strerror(err));
    }

    jclass cls = (*env)->FindClass(env, "de/brileno/smarthome/ice/DataStream");
    stream_t *s = cls ? calloc(1, sizeof *s) : NULL;
    jobject ds = s ? new_handle_object(env, cls, s) : NULL;
    if (ds == NULL) {
        if (fd >= 0)
            close(fd);
        free(s);
        return NULL;
    }
    pthread_mutex_init(&s->mu, NULL);
    pthread_cond_init(&s->cv, NULL);
    s->fd = fd;
    s->err = err;
    s->refs = 3;
    s->jstream = (*env)->NewGlobalRef(env, ds);
    s->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;

    pthread_mutex_lock(&ss->mu);
    s->next = ss->streams;
    ss->streams = s;
    if (ss->closed)
        stream_close(s);
    pthread_mutex_unlock(&ss->mu);

    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&t, &attr, stream_reader, s) != 0) {
        (*env)->DeleteGlobalRef(env, s->jstream);
        if (s->listener)
            (*env)->DeleteGlobalRef(env, s->listener);
        pthread_mutex_lock(&s->mu);
        s->done = 1;
        s->jstream = s->listener = NULL;
        stream_release_fd(s);
        pthread_mutex_unlock(&s->mu);
        stream_unref(s);
    }
    pthread_attr_destroy(&attr);
    return ds;
}

JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_JingleSession_nativeClose(JNIEnv *env, jobject thiz, jlong h)
{
    session_t *ss = (session_t *)(intptr_t)h;
    if (ss != NULL && session_close(ss))
        call_void(env, 0, ss->listener, "onSessionClosed", "(Lde/brileno/smarthome/ice/JingleSession;)V", thiz);
}

JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_JingleSession_nativeDispose(JNIEnv *env, jobject thiz, jlong h)
{
    session_t *ss = (session_t *)(intptr_t)h;
    if (ss == NULL)
        return;
    if (session_close(ss))
        call_void(env, 0, ss->listener, "onSessionClosed", "(Lde/brileno/smarthome/ice/JingleSession;)V", thiz);
    call_void(env, 0, ss->listener, "onSessionDestroyed", "(Lde/brileno/smarthome/ice/JingleSession;)V", thiz);
    session_free(env, ss);
}

/* ---- AppRvEngine */

typedef struct engine {
    pthread_mutex_t mu;
    int disposed;
    int connected;
    jobject listener; /* global ref to the ConnectionStateListener */
} engine_t;

static jobject engine_listener(JNIEnv *env, engine_t *e, int *disposed)
{
    pthread_mutex_lock(&e->mu);
    *disposed = e->disposed;
    jobject l = e->listener ? (*env)->NewLocalRef(env, e->listener) : NULL;
    pthread_mutex_unlock(&e->mu);
    return l;
}

JNIEXPORT jlong JNICALL
Java_de_brileno_smarthome_ice_AppRvEngine_createNativeInstance(JNIEnv *env, jobject thiz, jobject listener)
{
    (void)thiz;
    engine_t *e = calloc(1, sizeof *e);
    if (e == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "shnative");
        return 0;
    }
    pthread_mutex_init(&e->mu, NULL);
    e->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    return (jlong)(intptr_t)e;
}

/* The engine struct is kept (the Java handle is final and may be used again); it only drops
 * the listener and ignores later calls. */
JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_AppRvEngine_disposeNativeInstance(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    engine_t *e = (engine_t *)(intptr_t)h;
    if (e == NULL)
        return;
    pthread_mutex_lock(&e->mu);
    jobject l = e->listener;
    e->listener = NULL;
    e->disposed = 1;
    e->connected = 0;
    pthread_mutex_unlock(&e->mu);
    if (l)
        (*env)->DeleteGlobalRef(env, l);
}

JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_AppRvEngine_nativeConnect(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    engine_t *e = (engine_t *)(intptr_t)h;
    if (e == NULL)
        return;
    int disposed;
    jobject l = engine_listener(env, e, &disposed);
    if (disposed)
        return;
    pthread_mutex_lock(&e->mu);
    e->connected = 1;
    pthread_mutex_unlock(&e->mu);
    logf_(env, LOG_INFO, "no rendezvous server in the stand-in: reporting connected and logged on");
    call_void(env, 0, l, "onConnected", "()V");
    call_void(env, 0, l, "onLogonCompleted", "()V");
    if (l)
        (*env)->DeleteLocalRef(env, l);
}

JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_AppRvEngine_nativeDisconnect(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    engine_t *e = (engine_t *)(intptr_t)h;
    if (e == NULL)
        return;
    int disposed;
    jobject l = engine_listener(env, e, &disposed);
    pthread_mutex_lock(&e->mu);
    int was = e->connected;
    e->connected = 0;
    pthread_mutex_unlock(&e->mu);
    if (was && !disposed)
        call_void(env, 0, l, "onDisconnected", "()V");
    if (l)
        (*env)->DeleteLocalRef(env, l);
}

/* Opens the session's connection; returns the new session or NULL (reason logged). */
static session_t *open_session(JNIEnv *env, engine_t *e, const char *relay, jlong presenceId,
                               jsize datalen, jobject listener)
{
    int disposed;
    jobject l = engine_listener(env, e, &disposed);
    if (l)
        (*env)->DeleteLocalRef(env, l);
    if (disposed)
        return NULL;
    logf_(env, LOG_INFO, "session for presence %lld (%d bytes of session data)",
          (long long)presenceId, (int)datalen);
    if (relay[0] == 0) {
        logf_(env, LOG_WARN, "no relay address: set SHNATIVE_RELAY (or -Dshnative.relay) to host:port");
        return NULL;
    }
    int err;
    int fd = tcp_connect(relay, &err);
    if (fd < 0) {
        logf_(env, LOG_WARN, "connection to %s failed: %s", relay, strerror(err));
        return NULL;
    }
    session_t *ss = session_new(env, fd, relay, listener);
    if (ss == NULL)
        close(fd);
    return ss;
}

JNIEXPORT jobject JNICALL
Java_de_brileno_smarthome_ice_AppRvEngine_nativeCreateJingeSession(JNIEnv *env, jobject thiz, jlong h,
        jlong presenceId, jobject jsl, jbyteArray sessionData)
{
    (void)thiz;
    engine_t *e = (engine_t *)(intptr_t)h;
    if (e == NULL)
        return NULL;
    char relay[256];
    relay_setting(env, relay, sizeof relay);
    jsize dl = sessionData ? (*env)->GetArrayLength(env, sessionData) : 0;
    session_t *ss = open_session(env, e, relay, presenceId, dl, jsl);
    if (ss == NULL)
        return NULL;
    jclass cls = (*env)->FindClass(env, "de/brileno/smarthome/ice/JingleSession");
    jobject o = cls ? new_handle_object(env, cls, ss) : NULL;
    if (o == NULL)
        session_free(env, ss);
    return o;
}

typedef struct {
    engine_t *engine;
    jlong presenceId;
    jsize datalen;
    char relay[256];
    jobject jsl, csl; /* global refs */
    jclass cls;       /* global ref to JingleSession, found on the caller's thread */
} async_job_t;

static void *async_session(void *arg)
{
    async_job_t *job = arg;
    JNIEnv *env = attach_thread();
    if (env != NULL) {
        session_t *ss = open_session(env, job->engine, job->relay, job->presenceId, job->datalen, job->jsl);
        jobject o = ss ? new_handle_object(env, job->cls, ss) : NULL;
        if (ss != NULL && o == NULL) {
            (*env)->ExceptionClear(env);
            session_free(env, ss);
        }
        if (o != NULL)
            call_void(env, 1, job->csl, "onJingleSessionCreated", "(Lde/brileno/smarthome/ice/JingleSession;)V", o);
        else
            call_void(env, 1, job->csl, "onCreateJingleSessionFailed", "()V");
        if (job->jsl)
            (*env)->DeleteGlobalRef(env, job->jsl);
        (*env)->DeleteGlobalRef(env, job->csl);
        (*env)->DeleteGlobalRef(env, job->cls);
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    free(job);
    return NULL;
}

JNIEXPORT void JNICALL
Java_de_brileno_smarthome_ice_AppRvEngine_nativeCreateJingeSessionAsync(JNIEnv *env, jobject thiz, jlong h,
        jlong presenceId, jobject jsl, jbyteArray sessionData, jobject csl)
{
    (void)thiz;
    engine_t *e = (engine_t *)(intptr_t)h;
    if (csl == NULL) {
        throw_new(env, "java/lang/NullPointerException", "createJingleSessionListener is null");
        return;
    }
    jclass cls = (*env)->FindClass(env, "de/brileno/smarthome/ice/JingleSession");
    async_job_t *job = (cls && e) ? calloc(1, sizeof *job) : NULL;
    if (job == NULL) {
        call_void(env, 0, csl, "onCreateJingleSessionFailed", "()V");
        return;
    }
    job->engine = e;
    job->presenceId = presenceId;
    job->datalen = sessionData ? (*env)->GetArrayLength(env, sessionData) : 0;
    relay_setting(env, job->relay, sizeof job->relay);
    job->jsl = jsl ? (*env)->NewGlobalRef(env, jsl) : NULL;
    job->csl = (*env)->NewGlobalRef(env, csl);
    job->cls = (jclass)(*env)->NewGlobalRef(env, cls);

    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&t, &attr, async_session, job);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        if (job->jsl)
            (*env)->DeleteGlobalRef(env, job->jsl);
        (*env)->DeleteGlobalRef(env, job->csl);
        (*env)->DeleteGlobalRef(env, job->cls);
        free(job);
        call_void(env, 0, csl, "onCreateJingleSessionFailed", "()V");
    }
}

// STAND-IN for the real gateway device (not its code): the session crypto of one connection.
// Conventions as documented at the top of stubs/native/shnative.c (the app's side):
//   curve P-256 (secp256r1); public key on the wire (0x23) = X(32) || Y(32), unsigned big-endian;
//   shared secret = x coordinate of d*P (JDK ECDH generateSecret), 32 bytes big-endian;
//   session key = SHA-256(shared secret)[0..16];
//   cipher = AES-128-ECB without padding over the whole zero-padded payload, both directions.
// Everything crypto-specific is in this class, so it is the one place to adjust.
package gatewaystub;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

final class SessionCrypto {
    private final KeyPair local;
    private Cipher encryptor;
    private Cipher decryptor;

    SessionCrypto() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        local = gen.generateKeyPair();
    }

    /** Own public key as sent in the 0x23 reply: X(32) || Y(32). */
    byte[] publicXY() {
        ECPoint w = ((ECPublicKey) local.getPublic()).getW();
        byte[] out = new byte[64];
        System.arraycopy(unsigned32(w.getAffineX()), 0, out, 0, 32);
        System.arraycopy(unsigned32(w.getAffineY()), 0, out, 32, 32);
        return out;
    }

    /** Derives and installs the session key from the peer's X(32) || Y(32). */
    void agree(byte[] peerXY) throws GeneralSecurityException {
        if (peerXY.length < 64) throw new GeneralSecurityException("public key needs 64 bytes");
        ECPoint p = new ECPoint(new BigInteger(1, Arrays.copyOfRange(peerXY, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(peerXY, 32, 64)));
        ECPublicKey own = (ECPublicKey) local.getPublic();
        java.security.PublicKey peer = KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(p, own.getParams()));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(local.getPrivate());
        ka.doPhase(peer, true);
        byte[] shared = ka.generateSecret();
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(shared), 16);
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        encryptor = Cipher.getInstance("AES/ECB/NoPadding");
        encryptor.init(Cipher.ENCRYPT_MODE, spec);
        decryptor = Cipher.getInstance("AES/ECB/NoPadding");
        decryptor.init(Cipher.DECRYPT_MODE, spec);
    }

    boolean hasKey() {
        return encryptor != null;
    }

    /** Encrypts whole 16-byte blocks in place. */
    synchronized void encrypt(byte[] data) throws GeneralSecurityException {
        encryptor.doFinal(data, 0, data.length, data, 0);
    }

    /** Decrypts whole 16-byte blocks in place. */
    synchronized void decrypt(byte[] data) throws GeneralSecurityException {
        decryptor.doFinal(data, 0, data.length, data, 0);
    }

    /** Unsigned big-endian, left-padded to 32 bytes. */
    static byte[] unsigned32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

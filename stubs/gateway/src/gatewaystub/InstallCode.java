package gatewaystub;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The gateway's install code (printed on it as a QR code: module type, serial, code with its CRC)
 * and the key it yields for pairing. ZigBee AES-MMO as stubs/native/shnative.c describes it: the
 * code, 0x80, zeros and its bit length as 16 bits big-endian, padded to 16-byte blocks;
 * H0 = 0, Hi = AES(key Hi-1, Mi) xor Mi.
 */
final class InstallCode {
    private InstallCode() {
    }

    /** The key of 0x24 for an install code: SHA-256(AES-MMO(code)), as the app sends it. */
    static byte[] pairingKey(byte[] code) {
        return SessionCrypto.sha256(aesMmo(code));
    }

    static byte[] aesMmo(byte[] data) {
        int length = (data.length + 1 + 2 + 15) / 16 * 16;
        byte[] padded = new byte[length];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;
        padded[length - 2] = (byte) (data.length * 8 >> 8);
        padded[length - 1] = (byte) (data.length * 8);
        byte[] h = new byte[16];
        try {
            for (int off = 0; off < length; off += 16) {
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(h, "AES"));
                byte[] e = aes.doFinal(padded, off, 16);
                for (int i = 0; i < 16; i++)
                    h[i] = (byte) (e[i] ^ padded[off + i]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return h;
    }
}

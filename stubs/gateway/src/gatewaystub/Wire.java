// STAND-IN for the real gateway device (not its code): the frame codec of the app's wire protocol.
// All integers little-endian.
// Header (28 bytes): u32 magic "usmp" 0x706D7375, u32 frameSize = align16(len) + 32,
// u32 payload length, u32 transaction number (a reply copies the request's), u8 flags
// (bit0 request, bit1 payload encrypted), u8 0, u16 0, u32 message id (bit31 set on replies;
// events carry their id with bit31 clear), u32 CRC-32 over bytes 0..23.
// Then the payload zero-padded to a multiple of 16 (encrypted as a whole when flag bit1),
// then u32 CRC-32 over header + padded body. CRC-32 = java.util.zip.CRC32 (zlib).
package gatewaystub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.CRC32;

final class Wire {
    static final int MAGIC = 0x706D7375;
    static final int HEADER = 28;
    static final int FLAG_REQUEST = 1;
    static final int FLAG_ENCRYPTED = 2;
    static final int REPLY_BIT = 0x80000000;
    static final int MAX_FRAME = 4 << 20;

    /** One received frame, payload already decrypted and cut to its real length. */
    static final class Frame {
        int txn;
        int flags;
        int id;
        byte[] payload;

        boolean encrypted() {
            return (flags & FLAG_ENCRYPTED) != 0;
        }
    }

    private Wire() {}

    /** Reads one frame; null at end of stream before a header; IOException on any failed check. */
    static Frame read(DataInputStream in, SessionCrypto crypto) throws IOException {
        byte[] h = new byte[HEADER];
        try {
            in.readFully(h);
        } catch (EOFException e) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        int frameSize = b.getInt(4);
        int length = b.getInt(8);
        if (b.getInt(0) != MAGIC) throw new IOException("bad magic");
        if (frameSize < 32 || frameSize % 4 != 0 || frameSize > MAX_FRAME
                || length < 0 || length > frameSize - 32) {
            throw new IOException("bad frame size " + frameSize + "/" + length);
        }
        if (crc(h, 0, 24) != b.getInt(24)) throw new IOException("header CRC mismatch");
        byte[] rest = new byte[frameSize - HEADER];
        in.readFully(rest);
        CRC32 crc = new CRC32();
        crc.update(h);
        crc.update(rest, 0, rest.length - 4);
        int trailer = ByteBuffer.wrap(rest, rest.length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if ((int) crc.getValue() != trailer) throw new IOException("frame CRC mismatch");
        Frame f = new Frame();
        f.txn = b.getInt(12);
        f.flags = h[16] & 0xff;
        f.id = b.getInt(20);
        byte[] body = Arrays.copyOf(rest, rest.length - 4);
        if (f.encrypted()) {
            if (crypto == null || !crypto.hasKey()) throw new IOException("encrypted frame before key exchange");
            if (body.length % 16 != 0) throw new IOException("encrypted body not whole blocks");
            try {
                crypto.decrypt(body);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        f.payload = Arrays.copyOf(body, length);
        return f;
    }

    /** Builds one frame; the payload is encrypted when flags has bit1. */
    static byte[] encode(int txn, int flags, int id, byte[] payload, SessionCrypto crypto)
            throws GeneralSecurityException {
        int padded = (payload.length + 15) & ~15;
        ByteBuffer b = ByteBuffer.allocate(HEADER + padded + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(MAGIC).putInt(padded + 32).putInt(payload.length).putInt(txn);
        b.put((byte) flags).put((byte) 0).putShort((short) 0).putInt(id);
        b.putInt(crc(b.array(), 0, 24));
        byte[] body = Arrays.copyOf(payload, padded);
        if ((flags & FLAG_ENCRYPTED) != 0) crypto.encrypt(body);
        b.put(body);
        b.putInt(crc(b.array(), 0, HEADER + padded));
        return b.array();
    }

    static int crc(byte[] data, int off, int len) {
        CRC32 c = new CRC32();
        c.update(data, off, len);
        return (int) c.getValue();
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}

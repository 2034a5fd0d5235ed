/*
 * Outgoing request with id 0x24 that writes a SHA-256 hash followed by a raw payload. The two
 * constructors differ only in what they hash: a string is first encoded as UTF-8, while a byte
 * array is hashed as it is.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class HashedDigestMessage implements OutgoingRequest {
    public final byte[] nameHash;
    public final byte[] payload;

    public HashedDigestMessage(String name, byte[] payload) {
        this.nameHash = hashString(name);
        this.payload = payload;
    }

    @Override
    public int getLength() {
        // A SHA-256 digest is always 32 bytes, so a 10-byte payload gives a length of 42.
        return this.nameHash.length + this.payload.length;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.put(this.nameHash);
        outgoing.put(this.payload);
    }

    public final byte[] hashString(String name) {
        try {
            byte[] bytes = name.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            return digest.digest(bytes);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public final byte[] hashBytes(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            return digest.digest(input);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public HashedDigestMessage(byte[] key, byte[] payload) {
        this.nameHash = hashBytes(key);
        this.payload = payload;
    }

    @Override
    public int getId() {
        return 0x24;
    }

    @Override
    public byte getFlags() {
        return (byte) 3;
    }
}

/*
 * Serialises a HashedDigestMessage into a buffer sized by its getLength and checks the layout byte
 * by byte. The first 32 bytes must equal the SHA-256 digest of the PIN's UTF-8 bytes, and the
 * rest, up to capacity, must equal the description. Sizing by getLength also makes write throw
 * BufferOverflowException if it writes more than it reports.
 */
package net.renvatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;

/** The pairing request (0x24) carries the SHA-256 of the PIN the user typed, then the device description. */
public class PairingRequestTest {
    @Test
    public void carriesThePinHashThenTheDescription() throws Exception {
        byte[] description = "<device/>".getBytes(StandardCharsets.UTF_8);
        HashedDigestMessage request = new HashedDigestMessage("4711", description);
        ByteBuffer body = ByteBuffer.allocate(request.getLength());
        request.write(body);

        byte[] pinHash = MessageDigest.getInstance("SHA-256").digest("4711".getBytes(StandardCharsets.UTF_8));
        assertEquals(0x24, request.getId());
        assertArrayEquals(pinHash, Arrays.copyOf(body.array(), 32));
        assertArrayEquals(description, Arrays.copyOfRange(body.array(), 32, body.capacity()));
    }
}

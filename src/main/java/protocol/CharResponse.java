/*
 * Decodes a one-byte status reply into a char, and FACTORY is the decoder the connection code is
 * handed.
 */
package protocol;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

/**
 * A one-character status reply: u8 read as a char, '\0' = ok.
 */
public class CharResponse {
    public static final PayloadDecoder<CharResponse> FACTORY = new PayloadDecoder<CharResponse>() {
        @Override
        public CharResponse decode(ByteBuffer b, Object context) {
            // A null or empty payload yields null, not a response.
            if (b == null || b.remaining() < 1) {
                return null;
            }
            // Masking to 0..255 keeps high bytes positive: 0xff becomes char 255, not the
            // sign-extended 0xffff.
            return new CharResponse((char) (b.get() & 0xff));
        }
    };
    public final char status;

    public CharResponse(char status) {
        this.status = status;
    }
}

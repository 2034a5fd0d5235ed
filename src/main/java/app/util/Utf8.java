/*
 * Turns a string into UTF-8 bytes; the StandardCharsets overload throws no checked exception.
 */
package app.util;

import java.nio.charset.StandardCharsets;

public class Utf8 {

    /** The UTF-8 bytes of text, with no length prefix or terminator. */
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

/*
 * Draws 16 random bytes and discards them, so the shared RandomProvider instance exists and has
 * produced output before any real use.
 */
package crypto;

import random.RandomProvider;

public class CryptoSetup {

    /** Sets up the random source once, at the start of the process. */
    public static void initialize() {
        RandomProvider.getInstance().nextBytes(new byte[16]);
    }
}

/*
 * Hands out one process-wide SecureRandom, made on first use; synchronized so concurrent first
 * callers share the same instance.
 */
package random;

import java.security.SecureRandom;

/**
 * The app's one source of random bytes.
 */
public class RandomProvider {

    private static SecureRandom instance;

    public static synchronized SecureRandom getInstance() {
        if (instance == null) {
            instance = new SecureRandom();
        }
        return instance;
    }
}

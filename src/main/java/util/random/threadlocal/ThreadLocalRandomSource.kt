package util.random.threadlocal

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import util.random.RandomProvider

/**
 * Supplies the calling thread's ThreadLocalRandom instance as the provider's Random.
 */
public class ThreadLocalRandomSource : RandomProvider() {

    /**
     * Returns the current thread's [java.util.Random].
     */
    public override fun createRandom(): Random {
        return ThreadLocalRandom.current()
    }

}

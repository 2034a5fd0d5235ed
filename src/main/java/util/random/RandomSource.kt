package util.random

import java.io.Serializable
import util.random.threadlocal.ThreadLocalRandomSource

abstract class RandomSource {
    // Default source; delegates every call to the platform's source.
    companion object SystemRandomSource : RandomSource(), Serializable {
        /**
         * Obtained once, when the companion initialises, and shared by every call.
         */
        private val COMPANION: RandomSource = ThreadLocalRandomSource()

        public override fun nextInt(): Int {
            return COMPANION.nextInt()
        }
    }

    public abstract fun nextInt(): Int
}

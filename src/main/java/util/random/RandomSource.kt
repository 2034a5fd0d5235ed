package util.random

import java.io.Serializable

abstract class RandomSource {
    // Default source; delegates every call to the platform's source.
    companion object SystemRandomSource : RandomSource(), Serializable {
        /**
         * Obtained once, when the companion initialises, and shared by every call.
         */
        private val COMPANION: RandomSource = l9.b_2.a.b()

        public override fun nextInt(): Int {
            return COMPANION.nextInt()
        }
    }

    public abstract fun nextInt(): Int
}

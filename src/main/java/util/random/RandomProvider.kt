/*
 * Each nextInt asks createRandom for a Random and draws one int from it.
 */
package util.random

/**
 * A RandomSource that draws from a java.util.Random supplied by the subclass.
 */
abstract class RandomProvider : RandomSource() {
    abstract fun createRandom(): java.util.Random

    override fun nextInt(): Int = createRandom().nextInt()
}

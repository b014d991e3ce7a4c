/*
 * Defines an abstract source of integers whose companion object is a default instance that
 * delegates to Kotlin's default Random.
 */
package app.random

import java.io.Serializable

public abstract class RandomSource internal constructor() {
    public abstract fun nextInt() : Int

    public companion object DefaultRandom : RandomSource(), Serializable {
        private val platformRandom = kotlin.random.Random

        override fun nextInt(): Int  = platformRandom.nextInt()
    }
}

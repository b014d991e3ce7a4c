/*
 * Adapts a java.util.Random supplied by subclasses to the RandomSource interface.
 */
package app.random

import java.util.Random

internal abstract class JavaRandom : RandomSource() {

    abstract val random: Random

    override fun nextInt() = random.nextInt()
}

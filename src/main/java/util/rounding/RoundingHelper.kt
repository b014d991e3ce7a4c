/*
 * Rounds a float to the nearest Int with Math.round after rejecting NaN.
 */
package util.rounding

open class RoundingHelper : RoundingBase() {
    companion object {
        @JvmStatic
        fun round(value: Float): Int {
            if (value.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }
            // Halves round up, so 2.5 gives 3 and -2.5 gives -2.
            return Math.round(value)
        }
    }
}

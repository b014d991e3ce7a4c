/*
 * Exposes RoundingHelper's NaN-checked float rounding as its own static round.
 */
package util.rounding

class Rounding : RoundingHelper() {
    companion object {
        @JvmStatic
        fun round(value: Float): Int {
            return RoundingHelper.round(value)
        }
    }
}

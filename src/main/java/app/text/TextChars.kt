/*
 * Drops the first n characters; negative n throws, and oversized n yields an empty string.
 */
package app.text

fun String.takeLast(n: Int): String {
    require(n >= 0) { "Requested character count $n is less than zero." }
    return substring(n.coerceAtMost(length))
}

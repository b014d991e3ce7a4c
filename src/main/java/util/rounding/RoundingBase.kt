/*
 * Declares the empty open base class that RoundingHelper extends.
 */
package util.rounding

open class RoundingBase

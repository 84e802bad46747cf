package flipboard.flip

/**
 * Small numeric helpers of the page flipper.
 */
object FlipMath {
    /** [value] limited to the range [min]..[max]. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value
}

package ads

/**
 * The ad placement settings of the flipping section pager: how many pages an ad may be placed
 * within, how many pages ahead an ad is prepared, and whether ads need brand-safe neighbours.
 */
object AdConfig {
    val adInsertionRange: Int
        get() = AdHelper.adInsertionRangeFlipping

    val adLookahead: Int
        get() = AdHelper.adPrepFlipping

    @JvmStatic
    fun isBrandSafetyEnabled(): Boolean = AdHelper.shouldAddBrandSafety()
}

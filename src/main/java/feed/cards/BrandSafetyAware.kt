package feed.cards

/**
 * A list item that knows whether the content around it passed the brand-safety check, so an ad
 * may be placed next to it.
 */
interface BrandSafetyAware {
    fun isBrandSafetyOk(): Boolean
}

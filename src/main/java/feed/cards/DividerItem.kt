package feed.cards

/**
 * Divider item used to separate items within a feed list.
 *
 * @param isBrandSafetyOk whether this divider is brand-safe
 */
class DividerItem(
    isBrandSafetyOk: Boolean = false
) : ListItem(FeedHeaderViewType.DIVIDER, false, false, false), BrandSafetyAware {

    private var brandSafetyOk = isBrandSafetyOk

    override fun isBrandSafetyOk() = brandSafetyOk
}

/*
 * Holds a companion ad and where it sits relative to a carousel; negative index values are fixed
 * position markers.
 */
package flipboard.model

import base.BaseModel

class CompanionAds(val companion_ad: Ad?) : BaseModel() {
    companion object {
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }

    // The stored value is shifted by one when positive
    var index: Int = 0
        get() = if (field > 0) field - 1 else field
        private set

    /**
     * INDEX_LAST_CAROUSEL_ITEM (-3) returns false, so it counts as inside the carousel.
     */
    fun isOutsideCarousel(): Boolean =
        index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM
}

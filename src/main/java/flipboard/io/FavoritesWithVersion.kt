/*
 * Carries favorite and opted-out feed sections, either possibly null, with a version.
 */
package flipboard.io

import flipboard.model.FeedSection
import base.BaseModel

internal class FavoritesWithVersion(
        val value: List<FeedSection>?,
        val optOut: List<FeedSection>?,
        val version: Int) : BaseModel()

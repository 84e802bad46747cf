package flipboard.service

import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import ro.Function

internal object CommunityListExtractor : Function<CommunityListResult, List<Magazine>> {
    override fun apply(t: CommunityListResult): List<Magazine> = t.communities.orEmpty()
}

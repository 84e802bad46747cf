/*
 * Pulls the community magazines out of a result and turns a null list into an empty one.
 */
package flipboard.service

import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import io.reactivex.rxjava3.functions.Function
internal object CommunityListExtractor : Function<CommunityListResult, List<Magazine>> {
    override fun apply(t: CommunityListResult): List<Magazine> = t.communities.orEmpty()
}

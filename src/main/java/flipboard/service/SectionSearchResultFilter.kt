/*
 * Passes a section search response only when its searchResultItems list is non-null and has at
 * least one entry.
 */
package flipboard.service

import flipboard.model.flapresponse.SectionSearchResponse
import io.reactivex.rxjava3.functions.Predicate
internal object SectionSearchResultFilter : Predicate<SectionSearchResponse> {
    override fun test(sectionSearchResponse: SectionSearchResponse): Boolean = sectionSearchResponse.searchResultItems.isNullOrEmpty().not()
}

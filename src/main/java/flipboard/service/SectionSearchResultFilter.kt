package flipboard.service

import flipboard.model.flapresponse.SectionSearchResponse
import ro.Predicate

internal object SectionSearchResultFilter : Predicate<SectionSearchResponse> {
    override fun test(sectionSearchResponse: SectionSearchResponse): Boolean = sectionSearchResponse.searchResultItems.isNullOrEmpty().not()
}

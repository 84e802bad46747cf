/*
 * Maps a boards response to a Section built from its first result.
 */
package flipboard.gui

import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.service.Section

import io.reactivex.rxjava3.functions.Function
internal object BoardsToSectionMapper : Function<BoardsResponse, Section> {

    override fun apply(response: BoardsResponse): Section {
        // first() throws on an empty results list, and the cast fails if that result is not a
        // TocSection.
        return Section(response.results.first() as TocSection)
    }
}

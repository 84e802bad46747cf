package flipboard.gui

import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.service.Section

import ro.f_2

internal object BoardsToSectionMapper : f_2<BoardsResponse, Section> {

    override fun apply(it: BoardsResponse): Section {
        return Section(pp.s_2.o0(it.results) as TocSection)
    }
}

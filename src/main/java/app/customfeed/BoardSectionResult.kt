package app.customfeed

import eb.Board
import flipboard.service.Section

/**
 * A board together with its section and feed sources.
 */
class BoardSectionResult(

    val boardResult: Board,

    val section: Section,

    /**
     * The feed sources associated with this board.
     */
    val feedSources: List<FeedSource>,
)

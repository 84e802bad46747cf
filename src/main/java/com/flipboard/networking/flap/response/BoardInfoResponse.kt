/*
 * Converts a deserialized board payload into a Board, logging and returning null when feedType
 * isn't "board" or a required field is missing or invalid. Checks run in order with early returns,
 * so the first failure stops conversion, while subsections and filter never cause rejection.
 */
package com.flipboard.networking.flap.response

import eb.Board
import eb.BoardRanking
import eb.SectionLinkModel as ClickEvent
import kotlinx.serialization.Serializable
import vn.LogTag
import app.util.nullIfBlank

/**
 * The JSON response for boards.
 */
@Serializable
public data class BoardInfoResponse(
    override val remoteid: String? = null,
    override val feedType: String? = null,
    override val service: String? = null,
    override val title: String? = null,
    override val description: String? = null,
    override val image: Image? = null,
    public val boardId: String? = null,
    public val version: Int? = null,
    public val ranking: String? = null,
    public val subsections: List<BoardSubsectionInfoResponse> = emptyList(),
    public val filter: BoardFilterResponse? = null,
) : SectionLinkSource {

    /**
     * Returns null instead of throwing, so callers must treat null as an unusable response.
     */
    public fun toFeed(): Board? {
        if (feedType != "board") {
            LogTag.log { "incorrect feedType: ${feedType}" }
            return null
        }
        // A null from convert aborts the board before any other field is checked.
        val boardMeta: ClickEvent = convert() ?: return null
        val boardId = LogTag.validate(boardId?.nullIfBlank(), BlankBoardIdMessage) ?: return null
        val version = LogTag.validate(version, NullVersionMessage) ?: return null
        val ranking = ranking
        // A missing or blank ranking falls back to personalized; an unknown name yields null.
        val rankingEnum = if (ranking != null && !ranking.isBlank()) {
            // Matching is exact and case-sensitive, so "Personalized" yields null and the board is
            // rejected below.
            BoardRanking.values().firstOrNull { it.name == ranking }
        } else {
            BoardRanking.personalized
        }
        val boardRanking = LogTag.validate(rankingEnum) { "invalid ranking: ${this.ranking}" } ?: return null
        // Subsections whose link can't be resolved are dropped one by one instead of rejecting the
        // board.
        val subsections = subsections.mapNotNull { it.resolveLink() }
        val filter = filter?.toFilter()
        return Board(
            boardMeta = boardMeta,
            boardId = boardId,
            version = version,
            ranking = boardRanking,
            subsections = subsections,
            filter = filter,
        )
    }
}

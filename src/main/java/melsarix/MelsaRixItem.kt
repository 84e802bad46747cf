/*
 * Grid row models; each subclass fixes the integer type the adapter uses as view type and for span
 * choice.
 */
package melsarix

import flipboard.model.Magazine
import flipboard.model.TocSection

sealed class MelsaRixItem private constructor(val type: Int) {
    class HeaderRow(val title: String) : MelsaRixItem(0)
    class MagazineTile(val magazine: Magazine) : MelsaRixItem(1)
    class BoardTile(private val boardInfo: TocSection) : MelsaRixItem(2) {
        val board get() = boardInfo
    }
    class CustomFeedInfoRow : MelsaRixItem(3)

    companion object
}

/*
 * Shifts the current user's section indexes from the index that matches a tile's on-screen
 * position.
 */
package app.sections

import flipboard.service.FlipboardManager

class MoveSectionAction(private val tocComponent: TocComponent, private val tile: TocComponent.SectionsAdapter.TileViewHolder): Function0<Unit>{
    override fun invoke() {
        var to = tile.getTilePosition()
        // Without cover stories the position is shifted by one
        if(!tocComponent.isShowCoverStories){
            // For example, tile position 3 becomes index 4.
            to++
        }
        FlipboardManager.instance().currentUser.shiftSectionIndexes(to, 1, false)
    }
}

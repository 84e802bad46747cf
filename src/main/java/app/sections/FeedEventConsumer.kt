/*
 * Reacts to user-scoped events for the table of contents. A title update reloads sections and
 * refreshes tiles, while board, fetch and update requests refetch custom feeds. Any other event is
 * ignored.
 */
package app.sections

import flipboard.service.BoardRequest
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserScoped
import flipboard.service.UserTitlesUpdate
import io.reactivex.rxjava3.functions.Consumer
class FeedEventConsumer(private val tocComponent: TocComponent): Consumer<UserScoped>{
    override fun accept(t: UserScoped) {
        if(t is UserTitlesUpdate){
            tocComponent.setSectionsFrom(t.user.sections, t.isTitlesChanged)
            tocComponent.refreshSectionTiles(false)
        }else if(t is BoardRequest || t is SectionFetchRequest || t is SectionUpdateRequest){
            // The flag is true only for section update requests.
            tocComponent.fetchCustomFeeds(t is SectionUpdateRequest)
        }
    }
}

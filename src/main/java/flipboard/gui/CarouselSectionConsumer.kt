/*
 * Handles a loaded board section: sets the topic's id as the section's root topic, posts a board
 * request for the current user and the section's id on the session's section events, then logs a
 * successful topical board event.
 */
package flipboard.gui

import flipboard.model.TopicInfo
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession

import io.reactivex.rxjava3.functions.Consumer
import ads.MagazineActions

internal class CarouselSectionConsumer(
    private val topic: TopicInfo
) : Consumer<Section> {

    override fun accept(section: Section) {
        section.meta.rootTopic = topic.remoteid
        UserSession.sectionEvents.post(
            BoardRequest(
                FlipboardManager.getInstance().getCurrentUser(),
                section.remoteId
            )
        )
        // Passes 1 and the section's reference where CarouselErrorConsumer passes 0 for the same
        // event.
        MagazineActions.logSectionEvent(
            "topical_board", 1, "home_carousel", section.tocSectionRef
        )
    }
}

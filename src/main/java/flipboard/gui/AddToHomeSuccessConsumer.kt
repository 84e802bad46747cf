/*
 * On a successful add-to-home, records the section on the carousel as newly added, then logs the
 * edit with 1 as the last argument; the error consumer logs 0.
 */
package flipboard.gui

import flipboard.io.FavoritesAndOptOuts
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import io.reactivex.rxjava3.functions.Consumer
import ads.MagazineActions

internal class AddToHomeSuccessConsumer(
    private val carousel: HomeCarouselView,
    private val section: Section,
    private val topic: TopicInfo
) : Consumer<FavoritesAndOptOuts> {

    override fun accept(favoritesAndOptOuts: FavoritesAndOptOuts) {
        // A topic whose customization type is "none" counts as not a carousel topic, even when
        // isTopic is true.
        val isCarouselTopic = topic.isTopic && topic.customizationType != "none"
        carousel.newlyAddedSection = HomeCarouselView.NewlyAddedSection(section.remoteId, isCarouselTopic)
        MagazineActions.logEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
    }
}

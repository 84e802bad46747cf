/*
 * When invoked, runs board creation on the carousel again for the stored topic, with the same
 * effect as ShowTopicAction.
 */
package flipboard.gui

import flipboard.model.TopicInfo

internal class RetryShowTopicAction(
    private val carousel: HomeCarouselView,
    private val topic: TopicInfo
) : Function0<Unit> {

    override fun invoke() {
        carousel.createBoard(topic)
    }
}

/*
 * Models what a section request targets as one closed set of cases: a feed item, a section or a
 * web URL, each carrying an optional topic name.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

sealed class SectionItemRequest(val topicName: String?) {

    /**
     * Both extra fields default to null.
     */
    class FeedItemTarget(
            val item: FeedItem,
            val externalServiceId: String? = null,
            topicName: String? = null
    ) : SectionItemRequest(topicName)

    class SectionTarget(
            val section: Section,
            topicName: String? = null
    ) : SectionItemRequest(topicName)

    /**
     * Target holding an URL to a web contents.
     *
     * @property url The URL to the web contents.
     */
    class UrlTarget(
            val url: String,
            topicName: String? = null
    ) : SectionItemRequest(topicName)
}

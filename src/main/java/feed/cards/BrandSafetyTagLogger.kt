/*
 * Callback applied to each feed item. It gathers brand safety tags, keywords, adjacent topics and
 * source URLs into sets owned by the caller, and debug-logs each item. The two Ref holders carry
 * state across calls: the first item with a source URL fixes the recorded source URL and, if that
 * item has tags, whether it is marked clean.
 */
package feed.cards

import android.util.Log
import app.feed.FeedItem2
import app.util.addIfNotNull
import flipboard.model.FeedItem
import flipboard.util.FlipLog
import kotlin.jvm.internal.Ref

internal class BrandSafetyTagLogger(
        private val tags: MutableSet<String?>,
        private val keywords: MutableSet<String?>,
        private val adjacentTopics: MutableSet<String?>,
        private val sourceUrlRef: Ref.ObjectRef<String?>,
        private val cleanRef: Ref.ObjectRef<Boolean?>,
        private val urls: MutableSet<String?>,
        private val index: Int
) : Function1<FeedItem2<FeedItem>, Unit> {

    override fun invoke(item: FeedItem2<FeedItem>) {
        tags.addAll(item.value.brandSafetyTags)
        keywords.addAll(item.value.brandSafetyKeywords)
        adjacentTopics.addAll(item.value.brandSafetyAdjacentTopics)
        if (item.value.sourceURL != null) {
            // Only the first non-null URL is kept, and later items never overwrite it. For
            // example, items with URLs null, then x (tags contain "b:clean"), then y give source
            // x, clean true and urls {x, y}.
            if (sourceUrlRef.element == null) {
                sourceUrlRef.element = item.value.sourceURL
                if (!item.value.brandSafetyTags.isEmpty()) {
                    cleanRef.element = item.value.brandSafetyTags.contains("b:clean")
                }
            }
        }
        urls.addIfNotNull(item.value.sourceURL)
        val log = SectionFeedAdapter.getLogger()
        if (log.isEnabled) {
            // The main logger logs under the bare tag, while other loggers append their name.
            val tag: String = if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name
            val strippedTitle = item.value.strippedTitle
            val brandSafetyTags = item.value.brandSafetyTags
            val brandSafetyKeywords = item.value.brandSafetyKeywords
            val brandSafetyAdjacentTopics = item.value.brandSafetyAdjacentTopics
            val sourceURL = item.value.sourceURL
            Log.d(tag, " >>> Brand Safety item at " + index + ": [" + strippedTitle +
                    "], tags " + brandSafetyTags +
                    ", keywords " + brandSafetyKeywords +
                    ", adjacent topics " + brandSafetyAdjacentTopics +
                    ", content url " + sourceURL)
        }
    }

}

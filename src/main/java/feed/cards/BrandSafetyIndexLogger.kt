/*
 * Callback that gathers brand safety tags, keywords, adjacent topics and source URLs from each
 * item into caller-owned sets, as the tag logger does. It logs an item only when the shared index
 * ref equals the expected index. Collection always happens, while logging depends on both that
 * check and the logger being enabled.
 */
package feed.cards

import android.util.Log
import app.feed.FeedItem2
import app.util.addIfNotNull
import flipboard.model.FeedItem
import flipboard.util.FlipLog
import kotlin.jvm.internal.Ref

internal class BrandSafetyIndexLogger(
        private val tags: MutableSet<String?>,
        private val keywords: MutableSet<String?>,
        private val adjacentTopics: MutableSet<String?>,
        private val urls: MutableSet<String?>,
        private val indexRef: Ref.IntRef,
        private val expectedIndex: Int,
        private val index: Int
) : Function1<FeedItem2<FeedItem>, Unit> {

    override fun invoke(item: FeedItem2<FeedItem>) {
        tags.addAll(item.value.brandSafetyTags)
        keywords.addAll(item.value.brandSafetyKeywords)
        adjacentTopics.addAll(item.value.brandSafetyAdjacentTopics)
        urls.addIfNotNull(item.value.sourceURL)
        if (indexRef.element == expectedIndex) {
            // This working copy lets the pre-increment in the message print index plus one without
            // changing the field. With index 3 the log reads "item at 4" on every call.
            var index = this.index
            val log = SectionFeedAdapter.getLogger()
            if (log.isEnabled) {
                val tag: String = if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name
                val strippedTitle = item.value.strippedTitle
                val brandSafetyTags = item.value.brandSafetyTags
                val brandSafetyKeywords = item.value.brandSafetyKeywords
                val brandSafetyAdjacentTopics = item.value.brandSafetyAdjacentTopics
                val sourceURL = item.value.sourceURL
                Log.d(tag, " >>> Brand Safety item at " + ++index + ": [" + strippedTitle +
                        "], tags " + brandSafetyTags +
                        ", keywords " + brandSafetyKeywords +
                        ", adjacent topics " + brandSafetyAdjacentTopics +
                        ", content url " + sourceURL)
            }
        }
    }

}

/*
 * Maps a topic to its remoteid, for use as a (TopicInfo) -> CharSequence function value.
 */
package ads

import flipboard.model.TopicInfo

object TopicIdMapper : (TopicInfo) -> CharSequence {
    override fun invoke(topic: TopicInfo): CharSequence = topic.remoteid
}

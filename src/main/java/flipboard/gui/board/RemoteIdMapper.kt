package flipboard.gui.board

import flipboard.model.TopicInfo

/** Extracts the remote ID string from a [TopicInfo]. */
object RemoteIdMapper : Function1<TopicInfo, CharSequence> {
    override fun invoke(topicInfo: TopicInfo): CharSequence = topicInfo.remoteid
}

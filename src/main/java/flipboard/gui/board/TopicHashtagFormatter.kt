package flipboard.gui.board

import flipboard.model.TopicInfo

object TopicHashtagFormatter : (TopicInfo) -> CharSequence {
    override fun invoke(item: TopicInfo): CharSequence = vs.m_2.e("#" + item.title, null, 1, null)
}

/*
 * Formats a TopicInfo as a hashtag label by prefixing its title with #.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

object TopicHashtagFormatter : (TopicInfo) -> CharSequence {
    override fun invoke(item: TopicInfo): CharSequence = ("#" + item.title).trimMargin()
}

/*
 * Holds a titled group of topics and magazines, each with its own expanded flag; both lists hold
 * TopicInfo and start empty and mutable.
 */
package ads

import flipboard.model.TopicInfo

class TopicsMagazinesGroup(
    val topicGroupTitle: String?,
    val magazineGroupTitle: String? = null,
    var isTopicsExpanded: Boolean = false,
    var isMagazinesExpanded: Boolean = false,
    items: MutableList<TopicInfo> = mutableListOf(),
    val magazines: MutableList<TopicInfo> = mutableListOf()
) {
    val topics: MutableList<TopicInfo> = items
}

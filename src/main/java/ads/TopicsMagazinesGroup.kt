/*
 * Holds a titled group of topics and magazines, each with its own expanded flag; both lists hold
 * TopicInfo and start empty and mutable.
 */
package ads

import flipboard.model.TopicInfo

class TopicsMagazinesGroup(
    val topicGroupTitle: String?,
    val magazineGroupTitle: String? = null,
    var expandedTopics: Boolean = false,
    var expandedMagazines: Boolean = false,
    val topics: MutableList<TopicInfo> = mutableListOf(),
    val magazines: MutableList<TopicInfo> = mutableListOf()
)

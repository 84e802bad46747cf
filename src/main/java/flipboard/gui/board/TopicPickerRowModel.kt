package flipboard.gui.board

import ads.TopicsMagazinesGroup
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginLayout
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardApp
import flipboard.service.Section

/*
 * This class is responsible for generating a list of rows that will be displayed in the TopicPickerCloud view.
 *
 * Each group contributes rows like these:
 *   - header row (topics)
 *   - topic tag row (one or more rows of tags)
 *     - topic tag
 *   - header row (magazines)
 *   - magazine item row
 *     - magazine info
 *   - more row (when a section has more items than are shown)
 */
class TopicPickerList(private val adapter: TopicPickerCloud.TopicAdapter, maxTopicRowWidth: Int, topicRowLayoutResId: Int, topicTagViewLayoutResId: Int, selectedTopicsHeaderTitle: String?, selectedMagazineHeaderTitle: String?) {
    interface RowItem {
        fun getType(): Int
    }

    class TopicTagRow : RowItem {
        var width = 0
        val topics: MutableList<TopicInfo> = ArrayList(4)
        override fun getType(): Int {
            return 0
        }
    }

    class HeaderRow : RowItem {
        val title: String?

        constructor(title: String?) {
            this.title = title
        }

        override fun getType(): Int {
            return 1
        }
    }

    class TopicItemRow : RowItem {
        val topicInfo: TopicInfo

        constructor(topicInfo: TopicInfo) {
            this.topicInfo = topicInfo
        }

        override fun getType(): Int {
            return 2
        }
    }

    class MoreRow(val moreCount: Int, val groupType: String, val isFollowing: Boolean, val group: TopicsMagazinesGroup) : RowItem {
        fun hasMoreToShow(): Boolean {
            return if (groupType == "topic") {
                group.isTopicsExpanded
            } else {
                group.isMagazinesExpanded
            }
        }

        override fun getType(): Int {
            return 3
        }
    }

    enum class ListMode {
        ORIGINAL_LIST, SEARCH_RESULTS, HIDE_ALL, FOLLOWING_ONLY, MORE_TO_FOLLOW_ONLY
    }

    // Tag view used only to measure the width of topic tags
    private val measureTagView: TopicTagView
    private val availableRowWidth: Int
    private val topicGroups = ArrayList<TopicsMagazinesGroup>()
    private val selectedGroup: TopicsMagazinesGroup

    // HashMap of all of the selected topics
    val selectedTopicsByRemoteId = HashMap<String, TopicInfo>()

    // Rows shown in ORIGINAL_LIST mode
    private val allRows = ArrayList<RowItem>()
    private val topicWidthCache = HashMap<String, Int>()
    private val searchRows = ArrayList<RowItem>()

    // Selections accumulated while in search mode; promoted on commit
    private val searchSelectedTopics = ArrayList<TopicInfo>()
    private val removedSearchTopics = ArrayList<TopicInfo>()

    // Topic and magazine rows of the selected group
    private val selectedTopicRows = ArrayList<RowItem>()
    private val selectedMagazineRows = ArrayList<RowItem>()

    // Topic and magazine rows of the other groups
    private val topicRows = ArrayList<RowItem>()
    private val magazineRows = ArrayList<RowItem>()

    // Trimmed lists for "following" and "more to follow" groups
    private val followingRows = ArrayList<RowItem>()
    private val moreToFollowRows = ArrayList<RowItem>()

    // Active list mode
    private var currentMode = ListMode.ORIGINAL_LIST

    // Base mode — restored after search finishes
    private var baseMode = ListMode.ORIGINAL_LIST
    private fun setMode(mode: ListMode) {
        currentMode = mode
        adapter.notifyDataSetChanged()
    }

    private fun fillRow(topicRow: TopicTagRow, topicsToAdd: MutableList<TopicInfo>, maxTopicsPerRow: Int): Boolean {
        val itr = topicsToAdd.iterator()
        val removeList = ArrayList<TopicInfo>()
        var addCount = false
        while (itr.hasNext()) {
            val topic = itr.next()
            val title = topic.title
            if (title == null || title.isBlank()) {
                // Skip over recommendations without a title
                removeList.add(topic)
                continue
            }
            val tileWidth = measureTopicWidth(topic)
            if (tileWidth > availableRowWidth) {
                removeList.add(topic)
                continue
            }
            val newWidth = topicRow.width + tileWidth
            if (topicRow.topics.size < maxTopicsPerRow && newWidth <= availableRowWidth) {
                removeList.add(topic)
                topicRow.topics.add(topic)
                topicRow.width = newWidth
                addCount = true
            } else {
                break
            }
        }
        topicsToAdd.removeAll(removeList)
        return addCount
    }

    /**
     * Builds the rows for a group's topics and magazines.
     * Items that are already in the selected group are left out of the other groups.
     */
    private fun rebuildGroupRows(group: TopicsMagazinesGroup) {
        val groupTopics: List<TopicInfo> = if (group == selectedGroup) selectedGroup.topics else group.topics.filter { topic -> selectedGroup.topics.firstOrNull { myTopic -> Section.isSameRemoteId(myTopic.remoteid, topic.remoteid) } == null }
        var firstTopicToDisplay = groupTopics.toMutableList()
        val groupMagazines: List<TopicInfo> = if (group == selectedGroup) selectedGroup.magazines else group.magazines.filter { magazine -> selectedGroup.magazines.firstOrNull { myMagazine -> Section.isSameRemoteId(myMagazine.remoteid, magazine.remoteid) } == null }
        var firstMagazineToDisplay = groupMagazines.toMutableList()

        // Topic rows go straight to the shown list in ORIGINAL_LIST mode, else to the group's own list
        val drawFollowingRows: MutableList<RowItem> = if (baseMode == ListMode.ORIGINAL_LIST) {
            allRows
        } else if (group == selectedGroup) {
            selectedTopicRows
        } else {
            topicRows
        }
        val relevantMagazines: MutableList<RowItem> = if (baseMode == ListMode.ORIGINAL_LIST) allRows else if (group == selectedGroup) selectedMagazineRows else magazineRows

        // Track the first position and the number of rows added so the adapter can be notified
        val firstToDraw = drawFollowingRows.size
        var lastToDraw = 0

        // Topics
        val topicTitle = group.topicGroupTitle
        if (topicTitle != null && !topicTitle.isBlank() && (!isFollowingMode || firstTopicToDisplay.isNotEmpty())) {
            drawFollowingRows.add(HeaderRow(topicTitle))
            lastToDraw++
        }

        /* Add topic rows */
        while (firstTopicToDisplay.isNotEmpty()) {
            val topicRow = TopicTagRow()
            fillRow(topicRow, firstTopicToDisplay, 4)
            drawFollowingRows.add(topicRow)
            lastToDraw++
        }

        // Magazines
        if (firstMagazineToDisplay.isNotEmpty()) {
            relevantMagazines.add(HeaderRow(group.magazineGroupTitle))
            lastToDraw++
            for (magazineInfo in firstMagazineToDisplay) {
                relevantMagazines.add(TopicItemRow(magazineInfo))
                lastToDraw++
            }
        }

        // post-process
        if (isFollowingMode) {
            // Update the trimmed lists based on the latest draft content
            refreshGroupRows(group)
        } else {
            // Notify adapter of the inserted rows in ORIGINAL_LIST mode
            if (currentMode == ListMode.ORIGINAL_LIST) {
                adapter.notifyItemRangeInserted(firstToDraw, lastToDraw)
            }
        }
    }
    private val isFollowingMode: Boolean
        private get() = baseMode == ListMode.FOLLOWING_ONLY || baseMode == ListMode.MORE_TO_FOLLOW_ONLY

    private fun measureTopicWidth(topic: TopicInfo): Int {
        var tagWidth = topicWidthCache[topic.title]
        if (tagWidth == null) {
            val topicString = topic.title
            measureTagView.setTopicText(topicString)
            measureTagView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            tagWidth = MarginLayout.HELPER.getMeasuredWidthWithMargins(measureTagView)
            topicWidthCache[topicString] = tagWidth
        }
        return tagWidth
    }

    /*
     * This method is used to refresh row content after a change in state (e.g., expanding a group; committing selections made in search mode).
     */
    private fun refreshGroupRows(group: TopicsMagazinesGroup) {
        val isSelectedGroup = group == selectedGroup
        val targetRows: MutableList<RowItem> = if (isSelectedGroup) followingRows else moreToFollowRows
        val drawTopicRows: MutableList<RowItem> = if (isSelectedGroup) selectedTopicRows else topicRows
        val drawMagazines: MutableList<RowItem> = if (isSelectedGroup) selectedMagazineRows else magazineRows

        // Determine how many rows to show
        var numTopicsToShow = if (group.isTopicsExpanded) drawTopicRows.size else Math.min(drawTopicRows.size, 5)
        var numMagazinesToShow = if (group.isMagazinesExpanded) drawMagazines.size else Math.min(drawMagazines.size, 7)

        // Refresh card content
        targetRows.clear()
        targetRows.addAll(drawTopicRows.subList(0, numTopicsToShow))
        if (numTopicsToShow < drawTopicRows.size) {
            if (isSelectedGroup) {
                targetRows.add(MoreRow(group.topics.size, "topic", true, group))
            } else {
                targetRows.add(MoreRow(-1, "topic", false, group))
            }
        } else if (numTopicsToShow > 5) {
            targetRows.add(MoreRow(-1, "topic", false, group))
        }
        targetRows.addAll(drawMagazines.subList(0, numMagazinesToShow))
        if (numMagazinesToShow < drawMagazines.size) {
            if (isSelectedGroup) {
                targetRows.add(MoreRow(group.magazines.size, "magazine", true, group))
            } else {
                targetRows.add(MoreRow(-1, "magazine", false, group))
            }
        } else if (numMagazinesToShow > 7) {
            targetRows.add(MoreRow(-1, "magazine", false, group))
        }

        // Notify adapter that the displayed rows changed
        if (isSelectedGroup && currentMode == ListMode.FOLLOWING_ONLY ||
            !isSelectedGroup && currentMode == ListMode.MORE_TO_FOLLOW_ONLY) {
            adapter.notifyDataSetChanged()
        }
    }

    fun getRows(): List<RowItem> = when (currentMode) {
        ListMode.HIDE_ALL -> ArrayList()
        ListMode.SEARCH_RESULTS -> searchRows
        ListMode.FOLLOWING_ONLY -> followingRows
        ListMode.MORE_TO_FOLLOW_ONLY -> moreToFollowRows
        else -> allRows
    }

    fun hideAll() {
        setMode(ListMode.HIDE_ALL)
    }

    fun setTopicsAndMagazines(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        selectedGroup.topics.clear()
        selectedGroup.magazines.clear()
        for (topic in topics) {
            selectedTopicsByRemoteId[topic.remoteid] = topic
        }
        for (magazine in magazines) {
            selectedTopicsByRemoteId[magazine.remoteid] = magazine
        }
        selectedGroup.topics.addAll(topics)
        selectedGroup.magazines.addAll(magazines)
        rebuildGroupRows(selectedGroup)
    }

    fun addGroup(topicGroup: TopicsMagazinesGroup) {
        topicGroups.add(topicGroup)
        rebuildGroupRows(topicGroup)
    }

    fun toggleTopicSelection(topic: TopicInfo): Boolean {
        if (topic.isQuasiTopic) {
            return false
        }
        if (selectedTopicsByRemoteId.containsKey(topic.remoteid)) {
            selectedTopicsByRemoteId.remove(topic.remoteid)
            if (currentMode == ListMode.SEARCH_RESULTS) {
                searchSelectedTopics.remove(topic)
                removedSearchTopics.add(topic)
            }
            return false
        } else {
            selectedTopicsByRemoteId[topic.remoteid] = topic
            if (currentMode == ListMode.SEARCH_RESULTS) {
                searchSelectedTopics.add(topic)
                removedSearchTopics.remove(topic)
            }
            return true
        }
    }

    /*
     * Promote pending search selections into their target groups and
     * rebuild the rows before returning to baseMode.
     */
    fun commitPendingSelection() {
        if (!searchSelectedTopics.isEmpty() || !removedSearchTopics.isEmpty()) {
            val selectedTopics = searchSelectedTopics.filter { item -> item.isTopic }
            val selectedMagazines = searchSelectedTopics.filter { item -> "magazine" == item.feedType }
            val removedTopics = removedSearchTopics.filter { item -> item.isTopic }
            val removedMagazines = removedSearchTopics.filter { item -> "magazine" == item.feedType }
            if (isFollowingMode) {
                // Mark selected items and move them to the front of the first group
                for (topicAdded in selectedTopics) {
                    topicAdded.isSelected = true
                }
                for (magazineAdded in selectedMagazines) {
                    magazineAdded.isSelected = true
                }
                val defaultTopicGroups = topicGroups.first()
                for (t in selectedTopics) {
                    val existing = defaultTopicGroups.topics.firstOrNull { item -> Section.isSameRemoteId(t.remoteid, item.remoteid) }
                    if (existing != null) {
                        defaultTopicGroups.topics.remove(existing)
                    }
                }
                for (m in selectedMagazines) {
                    val existing = defaultTopicGroups.magazines.firstOrNull { item -> Section.isSameRemoteId(m.remoteid, item.remoteid) }
                    if (existing != null) {
                        defaultTopicGroups.magazines.remove(existing)
                    }
                }
                defaultTopicGroups.topics.addAll(0, selectedTopics)
                defaultTopicGroups.magazines.addAll(0, selectedMagazines)

                // Update our selection list to remove deselected topics
                for (t in removedTopics) {
                    val existing = selectedGroup.topics.firstOrNull { item -> Section.isSameRemoteId(t.remoteid, item.remoteid) }
                    if (existing != null) {
                        existing.isSelected = false
                    }
                }
                for (m in removedMagazines) {
                    val existing = selectedGroup.magazines.firstOrNull { item -> Section.isSameRemoteId(m.remoteid, item.remoteid) }
                    if (existing != null) {
                        existing.isSelected = false
                    }
                }
            } else {
                selectedGroup.topics.addAll(0, selectedTopics)
                selectedGroup.magazines.addAll(0, selectedMagazines)
            }

            // Rebuild all row lists after changes
            allRows.clear()
            selectedTopicRows.clear()
            selectedMagazineRows.clear()
            topicRows.clear()
            magazineRows.clear()
            rebuildGroupRows(selectedGroup)
            for (group in topicGroups) {
                rebuildGroupRows(group)
            }

            // Clear search accumulators
            searchSelectedTopics.clear()
            removedSearchTopics.clear()
        }
        searchRows.clear()
        setMode(baseMode)
    }

    fun showFollowingOnly() {
        setMode(ListMode.FOLLOWING_ONLY)
        baseMode = ListMode.FOLLOWING_ONLY
    }

    fun showMoreToFollowOnly() {
        setMode(ListMode.MORE_TO_FOLLOW_ONLY)
        baseMode = ListMode.MORE_TO_FOLLOW_ONLY
    }

    /*
     * Set the search results state and mark selected items
     */
    fun showSearchResults(searchResults: List<TopicInfo>, topicHeaderTitle: String?, magazineHeaderTitle: String?) {
        val searchItems = ArrayList(searchResults)
        val selections: MutableList<TopicInfo> = ArrayList()
        for (searchItem in searchItems) {
            if (selectedTopicsByRemoteId.keys.any { selectedTopicId -> Section.isSameRemoteId(selectedTopicId, searchItem.remoteid) }) {
                selections.add(searchItem)
            }
        }
        for (s in selections) {
            s.isSelected = true
        }
        val topics = searchItems.filter { item -> "topic" == item.feedType }.toMutableList()
        val magazines = searchItems.filter { item -> "magazine" == item.feedType }
        val maxColumns = if (isFollowingMode) 4 else 1
        searchRows.clear()
        if (topicHeaderTitle != null && !topics.isEmpty()) {
            searchRows.add(HeaderRow(topicHeaderTitle))
        }

        // Add tiles for the topics and the magazines
        while (!topics.isEmpty()) {
            val dynamicWidthTopicRow = TopicTagRow()
            fillRow(dynamicWidthTopicRow, topics, maxColumns)
            searchRows.add(dynamicWidthTopicRow)
        }
        if (magazineHeaderTitle != null && !magazines.isEmpty()) {
            searchRows.add(HeaderRow(magazineHeaderTitle))
        }
        for (magazine in magazines) {
            searchRows.add(TopicItemRow(magazine))
        }
        setMode(ListMode.SEARCH_RESULTS)
    }

    fun toggleGroupFollowing(group: TopicsMagazinesGroup) {
        group.isMagazinesExpanded = !group.isMagazinesExpanded
        refreshGroupRows(group)
    }

    fun toggleGroupExpanded(group: TopicsMagazinesGroup) {
        group.isTopicsExpanded = !group.isTopicsExpanded
        refreshGroupRows(group)
    }

    /*
     * This method is used to update magazine author, follower count and tile image
     */
    fun updateMagazines(magazines: List<TopicInfo>) {
        for (update in magazines) {
            val target = selectedGroup.magazines.firstOrNull { item -> item.remoteid == update.remoteid }
            if (target != null) {
                target.author = update.author
            }
            if (target != null) {
                target.followersFormatted = update.followersFormatted
            }
            if (target != null) {
                target.tileImage = update.tileImage
            }
        }

        // Rebuild the selected group's rows after updates
        selectedTopicRows.clear()
        selectedMagazineRows.clear()
        if (baseMode == ListMode.ORIGINAL_LIST) {
            // The combined list holds every group's rows, so all groups are rebuilt
            allRows.clear()
        }
        rebuildGroupRows(selectedGroup)
        if (baseMode == ListMode.ORIGINAL_LIST) {
            for (group in topicGroups) {
                rebuildGroupRows(group)
            }
            adapter.notifyDataSetChanged()
        }
    }

    /*
     * Creates the selected group and inflates a sample row and tag view that are only used to measure tag widths.
     */
    init {
        val inflater = LayoutInflater.from(FlipboardApp.getInstance().appContext)
        val minimalRow = inflater.inflate(topicRowLayoutResId, null) as ViewGroup
        measureTagView = inflater.inflate(topicTagViewLayoutResId, minimalRow, false) as TopicTagView
        selectedGroup = TopicsMagazinesGroup(selectedTopicsHeaderTitle, selectedMagazineHeaderTitle)
        availableRowWidth = maxTopicRowWidth - minimalRow.paddingLeft - minimalRow.paddingRight
    }
}

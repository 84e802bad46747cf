/*
 * Packs topic tags into rows by measured width for a list that can also show a single loading row
 * or nothing at all. setTopics fills rows greedily, one at a time, from the topics that remain. It
 * measures each title with one TopicTagView taken from a TopicTagViewLayout, and visibleRows
 * chooses which list to expose based on state. Changing state never rebuilds rows; it only
 * switches the list that visibleRows returns.
 */
package ads

import android.content.Context
import android.view.View
import flipboard.gui.MarginLayout
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

class TopicRowLayout (context: Context,
                      private val maxTopicsPerRow: Int
) {
    private val topicTagViewLayout = TopicTagViewLayout(context, maxTopicsPerRow)
    /**
     * The layout's first tag view serves as the ruler for every topic, and each measurement
     * overwrites its text.
     */
    private val measureView: TopicTagView = topicTagViewLayout.topicTagViews[0]

    /**
     * A single shared LoadingRow, returned whenever state is LOADING.
     */
    private val loadingRows = listOf(TopicRow.LoadingRow())
    private val rows = mutableListOf<TopicRow>()

    var state = TopicsViewState.TOPICS_LIST

    val visibleRows: List<TopicRow> get() {
        return when (state) {
            TopicsViewState.TOPICS_LIST -> rows
            TopicsViewState.LOADING -> loadingRows
            TopicsViewState.HIDE_ALL -> emptyList()
        }
    }

    fun setTopics(topics: List<TopicInfo>) {
        // toMutableList copies the list, so the caller's list is left untouched.
        val remainingTopics = topics.toMutableList()
        rows.clear()
        // With a positive maxTopicsPerRow, each fillRow call consumes at least the first remaining
        // topic, either by placing it or by dropping it as too wide, so the loop ends.
        while(remainingTopics.isNotEmpty()) {
            rows.add(fillRow(remainingTopics))
        }
    }

    private fun fillRow(remainingTopics: MutableList<TopicInfo>): TopicRow.TopicsRow {
        val row = TopicRow.TopicsRow(maxTopicsPerRow)
        val usedTopics = mutableListOf<TopicInfo>()
        for (topic in remainingTopics) {
            // A row stops at maxTopicsPerRow tags even when width is left over.
            if (row.topics.size >= maxTopicsPerRow) break
            measureView.setTopicText(topic.title) // not remoteid
            // UNSPECIFIED specs let the tag report its natural width.
            measureView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val measuredWidth = MarginLayout.HELPER.getMeasuredWidth(measureView)
            // A topic wider than a whole row is marked used, so it gets removed, but it is never
            // placed in any row.
            if (measuredWidth > topicTagViewLayout.totalAvailableWidthForTopicTagViews) {
                // don't attempt to add topic that is too wide
                usedTopics.add(topic) // need to remove to avoid infinite loop
                continue
            }
            val potentialWidth = row.usedWidth + measuredWidth
            // The first topic that doesn't fit ends the row. With 300 available and 200 used, a
            // 150-wide topic breaks the loop, and a later 80-wide one waits for the next row.
            if (potentialWidth > topicTagViewLayout.totalAvailableWidthForTopicTagViews) {
                break // topic won't fit on the row, leave it for next row
            }
            usedTopics.add(topic)
            row.topics.add(topic)
            row.usedWidth = potentialWidth
        }
        // Removal happens after the loop because the list can't change while it is being iterated.
        remainingTopics.removeAll(usedTopics)
        return row
    }

    enum class TopicsViewState {
        TOPICS_LIST, LOADING, HIDE_ALL
    }

    /**
     * Each row carries a fixed type: 0 for TopicsRow and 1 for LoadingRow.
     */
    sealed class TopicRow(val type: Int) {
        companion object

        class LoadingRow: TopicRow(1)
        class TopicsRow(maxTopicsPerRow: Int): TopicRow(0) {
            val topics: MutableList<TopicInfo> = ArrayList(maxTopicsPerRow)
            var usedWidth: Int = 0
        }
    }
}

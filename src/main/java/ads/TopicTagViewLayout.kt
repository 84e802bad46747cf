package ads

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.TopicTagView

/**
 * One row of the topic picker: up to [maxTopicsPerRow] topic tags side by side, centred. Tags a
 * row doesn't need are hidden by whoever binds it.
 */
class TopicTagViewLayout(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {

    val topicTagViews: List<TopicTagView>

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_HORIZONTAL
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.topic_picker_row_horizontal_padding)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.topic_picker_row_vertical_padding)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(context)
        topicTagViews = List(maxTopicsPerRow) {
            (inflater.inflate(R.layout.topic_picker_tag, this, false) as TopicTagView).also { addView(it) }
        }
    }

    /** The width the tags of one row may take together, margins included. */
    val totalAvailableWidthForTopicTagViews: Int
        get() = (if (width > 0) width else resources.displayMetrics.widthPixels) - paddingLeft - paddingRight
}

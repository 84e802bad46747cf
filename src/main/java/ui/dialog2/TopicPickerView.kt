/*
 * Inflates a layout with a title, a message, two buttons and a horizontal grid of topics. It also
 * acts as the selection listener for its own TopicSelectionAdapter. Each time the selection
 * changes, the positive button is enabled or dimmed. The dialog reads the list and the selection
 * back through the adapter.
 */
package ui.dialog2

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import flipboard.core.R
import flipboard.gui.TopicSelectionAdapter
import flipboard.gui.findViewView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class TopicPickerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), TopicSelectionAdapter.SelectionChangedListener {

    /**
     * Looked up from the inflated layout, and first used in init only after the layout has been
     * inflated.
     */
    private val choiceListView: RecyclerView by findViewView(R.id.flip_custom_alert_dialog_choices_list)
    /**
     * Passes itself to the adapter, so the adapter can report selection changes through
     * onSelectionChanged.
     */
    val recyclerAdapter: TopicSelectionAdapter = TopicSelectionAdapter(this)
    val titleTextView: TextView
    val messageTextView: TextView
    val positiveButton: TextView
    val negativeButton: TextView

    init {
        View.inflate(context, R.layout.flip_custom_alert_dialog_view, this)
        titleTextView = findViewById(R.id.flip_custom_alert_dialog_view_title_view)
        messageTextView = findViewById(R.id.flip_custom_alert_dialog_view_message_view)
        positiveButton = findViewById(R.id.flip_custom_alert_dialog_view_positive_button)
        negativeButton = findViewById(R.id.flip_custom_alert_dialog_view_negative_button)
        positiveButton.setTypeface(FlipboardManager.instance.boldTypeface)
        negativeButton.setTypeface(FlipboardManager.instance.boldTypeface)
        // With HORIZONTAL orientation the span count of 3 gives three rows that scroll sideways.
        choiceListView.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.HORIZONTAL)
        choiceListView.adapter = recyclerAdapter
    }

    override fun onSelectionChanged(selection: Set<TopicInfo>) {
        // An empty selection disables the positive button and sets its alpha to 0.3. Any selected
        // topic enables it again at full opacity.
        selection.isNotEmpty().let {
            if (it) {
                positiveButton.isEnabled = true
                positiveButton.alpha = 1f
            } else {
                positiveButton.isEnabled = false
                positiveButton.alpha = 0.3f
            }
        }
    }

    fun showChoices(choices: List<TopicInfo>) {
        choiceListView.visibility = View.VISIBLE
        recyclerAdapter.submitList(choices)
        // The positive button starts out disabled each time new choices are shown, until the
        // adapter reports a non-empty selection.
        onSelectionChanged(emptySet())
    }

    fun getSectionList(): List<TopicInfo> {
        return recyclerAdapter.currentList
    }

    fun getUserSelectedChoices(): Set<TopicInfo>{
        return recyclerAdapter.selectedTopics
    }
}

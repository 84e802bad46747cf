/*
 * A toolbar view for the view history screen that switches between a title mode and a search mode.
 * The search button enters search mode, while the back button first leaves search mode and only
 * otherwise calls onClickBack. Text typed into the search field toggles the leading search icon
 * and is passed to searchTextChangedCallback, and searchModeToggled hears every switch. Entering
 * and leaving search each submit a usage event, and the exit event carries the time spent since
 * searchStartTime. The edit text's visibility is the only record of which mode is active.
 */
package history.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.Filter
import java.util.concurrent.TimeUnit
import com.jakewharton.rxbinding4.widget.textChanges
import app.util.observeOnMainThread
import app.util2.AndroidUtils

class HistoryActionBar(context: Context) : FrameLayout(context) {
    var searchTextChangedCallback: ((String) -> Unit)? = null
    private val backButton: View
    private val searchEditText: TextView
    val clearButton: View
    val titleView: TextView
    val searchButton: View
    var searchModeToggled: ((Boolean) -> Unit)? = null
    var onClickBack: (() -> Unit)? = null
    private val searchIcon: Drawable

    /**
     * Start of the current search session in epoch milliseconds, or -1 when no session is running;
     * it is set on entering search and reset after the exit event is sent.
     */
    private var searchStartTime: Long = -1

    init {
        // The child views are looked up only after inflation, because the layout is inflated into
        // this FrameLayout itself.
        LayoutInflater.from(context).inflate(R.layout.view_history_action_bar, this)
        backButton = findViewById(R.id.view_history_action_bar_back_button)
        searchEditText = findViewById(R.id.view_history_action_bar_search_edit_text)
        clearButton = findViewById(R.id.view_history_action_bar_clear_button)
        titleView = findViewById(R.id.view_history_action_bar_title_view)
        searchButton = findViewById(R.id.view_history_action_bar_search_button)
        searchIcon = AndroidUtils.getDrawableOrThrow(context, R.drawable.ic_search)

        setBackgroundColor(AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault))
        setElevation(resources.getDimension(R.dimen.elevation_shadow_height))

        searchButton.setOnClickListener { onSearchButtonClicked(it) }
        backButton.setOnClickListener { onBackButtonClicked(it) }
        // Show the search icon only while the text is empty; report text changes after a debounce.
        searchEditText.textChanges().doOnNext { editableText ->
            val drawables = searchEditText.compoundDrawables
            // compoundDrawables is ordered left, top, right, bottom, so only the left slot changes
            // and the other three are passed back unchanged.
            if (editableText.isEmpty()) {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                        searchIcon, drawables[1], drawables[2], drawables[3])
            } else {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                        null, drawables[1], drawables[2], drawables[3])
            }
        }.debounce(500, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .doOnNext { editableText ->
                    searchTextChangedCallback?.invoke(editableText.toString())
                }.subscribe()
        searchEditText.setOnEditorActionListener { view, i, keyEvent ->
            onEditorAction(view, i, keyEvent)
        }
    }

    private fun onSearchButtonClicked(view: View) {
        setSearchMode(true)
    }


    private fun onBackButtonClicked(view: View) {
        // Back closes an open search first; only when search was already closed does the press
        // reach onClickBack.
        if (!closeSearchIfOpen()) {
            onClickBack?.invoke()
        }
    }

    // Hides the keyboard when the search action is triggered.
    private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the search action; any other action returns false so the default
        // editor handling still runs.
        return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            AndroidUtils.hideKeyboardForView(v!!)
            true
        } else {
            false
        }
    }

    private fun setSearchMode(searchMode: Boolean) {
        // The callback runs before any view changes visibility.
        searchModeToggled?.invoke(searchMode)
        searchEditText.visibility = if (searchMode) VISIBLE else GONE
        searchButton.visibility = if (searchMode) GONE else VISIBLE
        // The clear button is hidden while searching and comes back together with the title.
        clearButton.visibility = if (searchMode) GONE else VISIBLE
        titleView.visibility = if (searchMode) GONE else VISIBLE
        if (searchMode) {
            searchStartTime = System.currentTimeMillis()
            UsageEvent.create(EventAction.enter, EventCategory.general).apply {
                set(CommonEventData.type, Filter.search_history);
            }.submit()
            AndroidUtils.focusAndShowKeyboard(searchEditText)
        } else {
            UsageEvent.create(EventAction.exit, EventCategory.general).apply {
                set(CommonEventData.type, Filter.search_history);
                // The guard leaves time_spent out when search mode is left without a recorded
                // start.
                if (searchStartTime > -1) {
                    set(CommonEventData.time_spent, System.currentTimeMillis() - searchStartTime)
                }
            }.submit()
            searchStartTime = -1;

        }
    }

    /**
     * Closes search bar and returns true if currently in search mode.
     *
     * @return whether search bar was in search mode (and now has been dismissed), or false if not.
     */
    fun closeSearchIfOpen(): Boolean {
        // A visible edit text means search mode is on; the text is cleared afterwards so the next
        // search starts empty.
        return if (searchEditText.visibility == VISIBLE) {
            setSearchMode(false)
            searchEditText.setText("")
            AndroidUtils.hideKeyboardForView(this)
            true
        } else {
            false
        }
    }
}

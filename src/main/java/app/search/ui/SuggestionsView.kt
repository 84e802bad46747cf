/*
 * Builds the search screen's default suggestion list: a "recent searches" block read from
 * preferences, followed by a "trending searches" block taken from FlipboardManager when the view
 * is built. The trending rows are built once, while the recent rows are rebuilt by loadSuggestions
 * at construction and again on every Reset event from SearchAnalytics.eventBus. SuggestionsAdapter
 * renders header rows and item rows from one flat list. A header's clear link calls
 * clearRecentSearches, which empties the stored value and removes the leading recent rows. Tapping
 * an item passes its text and a "recent_search" or "trending_search" label to onItemClick.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.service.getSettingsPrefs
import serialization.BinaryDecoder
import rx.bindToView
import app.util2.PreferenceDelegates
import com.google.gson.reflect.TypeToken

/**
 * Preference key that holds the recent searches as a JSON list of strings; clearRecentSearches
 * writes an empty string to it.
 */
private const val PREF_RECENT_SEARCHES = "recent_search_suggestions"

class SuggestionsView(
    private val activity: FlipboardActivity,
    private val onItemClick: ((String, String) -> Unit)?
) {
    private val adapter = SuggestionsAdapter()
    /**
     * Built only once, in init, and appended after the recent rows on every reload;
     * clearRecentSearches also hands this same list object to the adapter.
     */
    private val trendingItems = ArrayList<SuggestedSearchItem>()
    val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@SuggestionsView.adapter
    }

    init {
        // Blank trending terms are dropped, so a list made only of empty strings yields no
        // trending header at all.
        val trendingSearches = FlipboardManager.instance.trendingSearches.filter { it.isNotEmpty() }
        if (trendingSearches.isNotEmpty()) {
            trendingItems.add(
                SuggestedSearchItem(
                    activity.resources.getString(R.string.trending_searches),
                    true,
                    SuggestedSearchItem.TYPE_TRENDING
                )
            )
            trendingItems.addAll(
                trendingSearches.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING) }
            )
        }
        // Runs after trendingItems is filled, because loadSuggestions appends that list to the
        // recent rows.
        loadSuggestions()

        // Only Reset events matter here; each one re-reads the preference, so the list shows
        // whatever recent searches are stored at that moment.
        SearchAnalytics.eventBus.observe()
            .bindToView(recyclerView)
            .filter { it is SearchAnalytics.SearchEvent.Reset }
            .doOnNext {
                // Reload the list when the search is reset
                loadSuggestions()
            }
            .subscribe()
    }

    /**
     * Rebuilds the whole list. For example, a stored ["cats","dogs"] with trending ["news"] gives:
     * recent header, cats, dogs, trending header, news.
     */
    private fun loadSuggestions() {
        val results = ArrayList<SuggestedSearchItem>()
        val recentSearchJson = PreferenceDelegates.getString(getSettingsPrefs(), PREF_RECENT_SEARCHES)
        // A missing, empty or blank value is treated as "no recent searches", which is exactly the
        // state clearRecentSearches leaves behind.
        if (!recentSearchJson.isNullOrBlank()) {
            val recentSearches: List<String> = BinaryDecoder.listFromJson(
                recentSearchJson, object : TypeToken<List<String>>() {})
            // An empty decoded list gets no header, so a lone "recent searches" title never
            // appears.
            if (recentSearches.isNotEmpty()) {
                results.add(
                    SuggestedSearchItem(
                        activity.resources.getString(R.string.recent_searches),
                        true,
                        SuggestedSearchItem.TYPE_RECENT
                    )
                )
                results.addAll(recentSearches.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT) })
            }
        }

        results.addAll(trendingItems)
        adapter.items = results
        // The list is swapped wholesale, so every row is redrawn instead of being diffed.
        adapter.notifyDataSetChanged()
    }

    fun clearRecentSearches() {
        FlipboardManager.instance.preferences.edit().putString(PREF_RECENT_SEARCHES, "").apply()
        // Recent rows always come first, so this index marks the end of the block; it is -1 when
        // there are none, which makes the removed count 0.
        val indexOfLastRecent = adapter.items.indexOfLast { it.type == SuggestedSearchItem.TYPE_RECENT }
        adapter.items = trendingItems
        // With a header and two recent rows, the index is 2, so three rows starting at position 0
        // are removed and the trending rows slide up.
        adapter.notifyItemRangeRemoved(0, indexOfLastRecent + 1)
        // Search term and input are null because a clear is not tied to any query.
        SearchAnalytics.logSearchInteraction(null, null, "clear_search_history")
    }

    private inner class SuggestionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = emptyList<SuggestedSearchItem>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                // Any view type other than TYPE_NORMAL gets a header holder, and getItemViewType
                // only returns the two constants.
                TYPE_NORMAL -> ItemViewHolder(parent)
                else -> HeaderViewHolder(parent)
            }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bindTitle(items[position].itemText)
                is ItemViewHolder -> holder.bind(items[position])
            }
        }

        override fun getItemViewType(position: Int): Int =
            if (!items[position].isHeader) TYPE_NORMAL else TYPE_HEADER

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_header, parent, false)) {
            private val titleView = itemView.findViewById<TextView>(R.id.search_suggested_header_title_text)
            private val clearView = itemView.findViewById<TextView>(R.id.search_suggested_header_clear_text).apply {
                // Every header wires up this listener, but bindTitle hides the link except on the
                // recent-searches header.
                setOnClickListener { clearRecentSearches() }
            }
            fun bindTitle(text: String) {
                titleView.text = text
                // The header kind is recognised by comparing its text with the localized
                // recent_searches string, so the trending header gets no clear link.
                clearView.visibility = if (text == activity.resources.getString(R.string.recent_searches)) View.VISIBLE else View.GONE
            }
        }

        private inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_item, parent, false)) {
            private val textView = itemView.findViewById<TextView>(R.id.search_suggested_item_text_view)
            /**
             * Null until bind runs; onItemClicked does nothing while it is null.
             */
            private var searchType: String? = null

            init {
                itemView.setOnClickListener { onItemClicked(it) }
            }

            private fun onItemClicked(view: View) {
                searchType?.let { onItemClick?.invoke(textView.text.toString(), it) }
            }

            fun bind(suggestedSearchItem: SuggestedSearchItem) {
                textView.text = suggestedSearchItem.itemText
                // Any type other than TYPE_RECENT is reported as "trending_search".
                searchType =
                        if (suggestedSearchItem.type == SuggestedSearchItem.TYPE_RECENT)
                            "recent_search"
                        else
                            "trending_search"
            }
        }
    }
}

/**
 * The header type is 0 and normal rows are 1; these values only need to differ from each other.
 */
private const val TYPE_NORMAL = 1
private const val TYPE_HEADER = 0

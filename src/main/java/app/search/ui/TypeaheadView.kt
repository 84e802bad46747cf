/*
 * Shows type-ahead suggestions while the user types. It listens to SearchAnalytics.eventBus for
 * Results events and turns each one into a list of SuggestionItem rows. The first row is always
 * the query itself, followed by the result titles. Tapping any row passes its text and the label
 * "typeahead_search" to onItemClick.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.SearchResultItem
import rx.bindToView
import app.util2.resolveThemeColor
import app.util.ColorUtils
import app.util.observeOnMainThread

class TypeaheadView(activity: FlipboardActivity, private val onItemClick: ((String, String) -> Unit)?) {
    private val adapter = TypeaheadAdapter()
    val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@TypeaheadView.adapter
    }

    init {
        SearchAnalytics.eventBus.observe()
            .bindToView(recyclerView)
            .observeOnMainThread()
            .doOnNext {
                // Reset and Opened events fall through with no effect, so the last results stay on
                // screen until new ones arrive.
                when (it) {
                    is SearchAnalytics.SearchEvent.Results -> showResults(it.searchResultItems, it.query)
                    else -> {}
                }
            }
            .subscribe()
    }

    private fun showResults(results: List<SearchResultItem>, query: String) {
        val items = ArrayList<SuggestionItem>()
        // The query row is added before filtering, so it is always first even when no results
        // match.
        items.add(SuggestionItem(query))
        // filter the results so we don't get multiple exactly the same
        val filteredResults = results.filter { item ->
            !item.title.equals(query, ignoreCase = true)
        }.map {
            SuggestionItem(it.title)
        }
        items.addAll(filteredResults)

        adapter.items = items
        // Each Results event replaces the whole list.
        adapter.notifyDataSetChanged()
    }
    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadViewHolder>() {
        var items: List<SuggestionItem> = emptyList()

        override fun getItemCount() = items.size

        /**
         * There is only one row layout, so viewType is ignored.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeaheadViewHolder =
            TypeaheadViewHolder(parent)

        override fun onBindViewHolder(holder: TypeaheadViewHolder, position: Int) {
            holder.bindTitle(items[position].title)
        }
    }

    private inner class TypeaheadViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_auto_suggest, parent, false)) {
        val itemTextView = itemView.findViewById<TextView>(R.id.search_auto_suggest_text)
        val imageView = itemView.findViewById<ImageView>(R.id.search_auto_suggest_icon).apply {
            // Tints the icon with the theme's reduced-contrast button color, resolved from the
            // holder's context.
            colorFilter = ColorUtils.getTintFilter(itemView.context.resolveThemeColor(R.attr.buttonReducedContrast))
        }

        init {
            itemView.setOnClickListener { view -> onItemClicked(view) }
        }

        private fun onItemClicked(view: View) {
            // The clicked row's displayed text is passed as the search term, so the query row and
            // the result rows act the same way.
            onItemClick?.invoke(itemTextView.text.toString(), "typeahead_search")
        }

        fun bindTitle(title: String) {
            itemTextView.text = title
        }
    }
}

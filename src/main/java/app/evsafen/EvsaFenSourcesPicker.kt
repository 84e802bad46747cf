/*
 * Shows the current user's sections, minus the cover-stories feed and any that shouldHide rejects,
 * as rows that can be toggled. All rows read the shared sources list, and each EvsaFenSource
 * carries its own mutable selected flag. A tap on a row flips that flag and reports every selected
 * source through sourcesUpdated. addSections prepends a section already selected and reports the
 * same way. A tap on the search field hands this picker to showSearch.
 */
package app.evsafen

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.model.Image
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.util2.setTextOrHide

/**
 *
 * UI component managing image sources
 * used to populate the bag board.
 *
 */
class EvsaFenSourcesPicker(
    private val activity: FlipboardActivity,
    val sourcesUpdated: (List<EvsaFenSource>) -> Unit,
    private val shouldHide: (Section) -> Boolean = { false },
    private val showSearch: (EvsaFenSourcesPicker) -> Unit) {

    // Inflated without a parent, so the caller must attach it; init finds the list and search
    // field inside it.
    val rootView: View = View.inflate(activity, R.layout.bag_board_sources, null)

    // Read once at construction, with nothing selected. The image comes from the TOC image, else
    // the topic image, else an Image built from imageUrl, else null. Non-magazines get rounded
    // images.
    private var sources: List<EvsaFenSource> = FlipboardManager
        .instance
        .currentUser
        .sections
        .filter { !it.isCoverStoriesFeed && !shouldHide(it) }
        .map { section -> EvsaFenSource(
            remoteId = section.remoteId,
            title = section.title ?: "Unknown",
            subtitle = section.getAuthorName(),
            image = section.tocItem?.availableImage
                ?: section.topicImage
                ?: section.imageUrl?.let { imageUrl -> Image(null, imageUrl) },
            rounded = !section.isMagazine) }

    // SourceAdapter is an inner class, so every count and bind reads whatever list sources holds
    // at that moment.
    private val adapter: SourceAdapter

    init {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.bag_board_sources_recyclerview)
        adapter = SourceAdapter(activity)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        rootView.findViewById<View>(R.id.bag_board_search_field).setOnClickListener {
            showSearch(this)
        }
    }

    // Maps the section the same way as the initial list, but marked selected. There is no
    // duplicate check, so adding a section already shown gives two rows with one remoteId.
    fun addSections(section: Section) {
        val toAdd = listOf(section)
            .map {s -> EvsaFenSource(
                remoteId = s.remoteId,
                title = s.title ?: "Unknown",
                subtitle = s.getAuthorName(),
                image = s.tocItem?.availableImage
                    ?: s.topicImage
                    ?: s.imageUrl?.let { Image(null, it) },
                rounded = !s.isMagazine,
                selected = true) }

        // A new list replaces the old one: [A, B] becomes [S, A, B].
        sources = toAdd.plus(sources)

        // Full refresh, because every existing row shifts down by one position.
        adapter.notifyDataSetChanged()
        // The callback gets only selected sources, newest addition first.
        sourcesUpdated(sources.filter { it.selected })
    }

    inner class SourceAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<SourceViewHolder>() {

        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            holder.bind(sources[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
            return SourceViewHolder(activity, parent)
        }

        override fun getItemCount(): Int {
            return sources.size
        }
    }

    inner class SourceViewHolder(private val activity: FlipboardActivity, parent: ViewGroup)
        : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.bag_board_source, parent, false)) {

        /**
         * Stays null until the first bind, so clicks before then do nothing.
         */
        private var source: EvsaFenSource? = null

        val imageView by bindView<FLMediaView>(R.id.bag_board_source_image)
        val titleView by bindView<FLTextView>(R.id.bag_board_source_title)
        private val subtitleView by bindView<FLTextView>(R.id.bag_board_source_subtitle)
        private val checkMarkView by bindView<View>(R.id.bag_board_source_check)

        init {
            // Registered once per holder. It reads source at click time, so it follows whatever
            // source the recycled row now shows.
            itemView.setOnClickListener {
                source?.let {source ->
                    source.selected = !source.selected
                    // Updates only this row's check mark without notifying the adapter. INVISIBLE
                    // keeps the mark's space, so the layout does not shift.
                    checkMarkView.visibility = if (source.selected) { View.VISIBLE } else { View.INVISIBLE }
                    // Reports the selected sources from the whole list, not just this row.
                    sourcesUpdated(sources.filter { it.selected })
                }
            }
        }

        fun bind(source: EvsaFenSource?) {
            // A null source returns early, which keeps the previous source and leaves the views as
            // they were.
            this.source = source ?: return
            val request = ImageLoader.with(activity)
                .load(source.image)
            val loader = if (source.image != null) {
                request.image(source.image)
            } else {
                // A source without an image gets the configured default magazine image, with a
                // gray placeholder.
                request
                    .url(ConfigSettingStore.config.getDefaultMagazineImageURLString())
                    .placeholder(R.color.gray40)
            }
            if (source.rounded) { loader.circleCrop() }
            loader.into(imageView)
            titleView.text = source.title
            subtitleView.setTextOrHide(source.subtitle)
            // Restores the mark from the flag, so a recycled row shows its new source's state and
            // not the old one's.
            checkMarkView.visibility = if (source.selected) { View.VISIBLE } else { View.INVISIBLE }
        }
    }
}

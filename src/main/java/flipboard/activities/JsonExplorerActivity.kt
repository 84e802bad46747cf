/*
 * Shows a feed object either as a clickable list or as pretty-printed JSON, picking the mode once
 * in onCreate from the display-type extra. Every list click calls startViewer, which opens another
 * instance of this activity with a section, an item and a new target, so browsing builds a stack
 * of activities. JSON is built off the main thread by loadAndDisplayJson, which sets jsonLoaded so
 * the share menu item turns on only once a string exists. The section and lifecycle observers
 * added in onCreate are kept in fields so onDestroy can detach them.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.service.FeedUpdater
import app.support.IntentExtras
import toolbox.Observer
import app.util.StringUtils
import app.util.nullIfBlank
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Displays JSON data for a feed object, like an item, or a Section, or all Sections.
 */
class JsonExplorerActivity : FlipboardActivity() {
    /**
     * These view getters call findViewById on every access, so they only work after setContentView
     * has run in onCreate.
     */
    private val toolbar: FLToolbar
        get() = findViewById(R.id.json_explorer_toolbar)
    private val listView: ListView
        get() = findViewById(R.id.json_explorer_listview)
    private val loadingIndicator: ProgressBar
        get() = findViewById(R.id.json_explorer_loading)
    private val searchView: SearchView
        get() = findViewById(R.id.json_explorer_search)
    private val jsonTextView: TextView
        get() = findViewById(R.id.json_explorer_json)
    /**
     * Set from the intent before the mode is chosen, so onDestroy can find the section even when
     * onCreate throws partway through.
     */
    private var currentSection: Section? = null
    /**
     * Non-null only in SECTION mode when the section had no items and a refresh was started.
     */
    private var sectionObserver: Observer<Section, Section.UpdateType, Any>? = null
    private var lifecycleObserver: LifecycleObserver? = null
    /**
     * Read by onPrepareOptionsMenu to enable sharing; set to true only after pretty-printing gives
     * a non-null string.
     */
    private var jsonLoaded = false

    /**
     * Lazy, so the color is resolved once, the first time a search highlights a match.
     */
    private val highlightColor: Int by lazy {
        ContextCompat.getColor(this, R.color.search_highlight)
    }

    override fun getScreenName(): String = "json_explorer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 13 and later use the typed overload, older versions cast; a missing or wrong
        // extra finishes the activity and returns before any layout or view lookup.
        val displayType = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("extra_display_type", NavTarget::class.java)
        } else {
            intent.getSerializableExtra("extra_display_type") as? NavTarget
        }) ?: run {
            finish()
            return
        }
        setContentView(R.layout.json_explorer)

        onSupportToolbarChanged(toolbar)
        toolbar.addMenuItemClickListener { item: MenuItem -> onShareMenuItemSelected(item) }

        val section = with(IntentExtras) { intent.getSectionExtra() }.also { currentSection = it }
        val item = with(IntentExtras) { intent.getItemExtra() }

        when (displayType) {
            NavTarget.ALL_SECTIONS -> {
                toolbar.setTitle(R.string.json_explorer)
                // The adapter wraps the manager's section list, and the resume observer refreshes
                // it each time the activity comes back, such as after returning from a child
                // viewer.
                val adapter = SectionItemAdapter(FlipboardManager.instance.sections)
                listView.adapter = adapter
                listView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                    val classSection = adapter.getItem(position)
                    startViewer(this, classSection, null, NavTarget.SECTION)
                }
                val observer = object : DefaultLifecycleObserver {
                    override fun onResume(owner: LifecycleOwner) {
                        adapter.notifyDataSetChanged()
                    }
                }
                lifecycle.addObserver(observer)
                lifecycleObserver = observer
            }
            // Both extras are required here; a missing one throws IllegalArgumentException. The
            // menu has three entries, or four when the item has global commentary or profile
            // metrics.
            NavTarget.TOP -> {
                requireNotNull(section) { "Missing section metadata" }
                requireNotNull(item) { "Missing item metadata" }
                toolbar.setTitle(R.string.json_explorer)
                val navItems = mutableListOf<NavTarget>()
                navItems.add(NavTarget.ALL_SECTIONS) // show all sections first
                navItems.add(NavTarget.SECTION) // show current section next
                navItems.add(NavTarget.ITEM) // show current item next
                if (item.commentary.global != null || item.commentary.profileMetrics != null) {
                    // Show item commentary JSON if available
                    navItems.add(NavTarget.ITEM_COMMENTARY)
                }
                val adapter = JsonExplorerAdapter(section, item, navItems)
                listView.adapter = adapter
                listView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                    val navTarget = adapter.getItem(position)
                    startViewer(this, section, item, navTarget)
                }
            }
            // The header button opens an ITEM viewer with no item, which shows the JSON of the
            // section's tocSectionRef. Being a header, it takes list position 0.
            NavTarget.SECTION -> {
                requireNotNull(section) { "Missing section metadata" }
                toolbar.setTitle(section.title)
                val button = Button(this)
                button.setText(R.string.json_explorer_section_metadata_button_text)
                button.setOnClickListener { v -> onSectionButtonClick(section, v) }
                listView.addHeaderView(button)
                // Attach an observer to this section, then trigger an update. If needed.
                val items = section.loadItemsIfEmpty()
                // With no cached items, a spinner shows while the section refreshes;
                // onSectionUpdate swaps in the list when the update ends. Otherwise the list is
                // shown at once.
                if (items.isEmpty()) {
                    loadingIndicator.visibility = View.VISIBLE
                    val observer = Observer<Section, Section.UpdateType, Any> { sectionRef, metaData, valueObject ->
                        onSectionUpdate(section, sectionRef, metaData, valueObject)
                    }
                    sectionObserver = observer
                    section.addObserver(observer)
                    FeedUpdater.refreshSection(
                        section = section,
                        wasAutoRefresh = false,
                        isNgl = false,
                    )
                } else {
                    showFeedItems(section, items)
                }
            }
            // Without an item this shows the section's tocSectionRef; a group item lists its
            // children as new ITEM targets; any other item shows its JSON with search.
            NavTarget.ITEM -> {
                requireNotNull(section) { "Missing section metadata" }
                if (item == null) {
                    loadAndDisplayJson(section.tocSectionRef)
                    toolbar.setTitle(section.title)
                } else {
                    if (item.isGroup) {
                        toolbar.setTitle(item.title)
                        val items = item.items ?: emptyList()
                        showFeedItems(section, items)
                    } else {
                        val title = item.title?.nullIfBlank() ?: getString(R.string.json_explorer_item_title_empty)
                        toolbar.setTitle(title)
                        loadAndDisplayJson(item)
                        searchView.visibility = View.VISIBLE
                        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                            override fun onQueryTextSubmit(query: String): Boolean {
                                return true
                            }

                            override fun onQueryTextChange(newText: String): Boolean {
                                // Queries that are blank or shorter than three characters leave
                                // the text as it is.
                                if (!newText.isBlank() && newText.length >= 3) {
                                    jsonTextView.text = jsonTextView.text?.highlight(newText, highlightColor)
                                }
                                return true
                            }
                        })
                    }
                }
            }
            // Only the item is required here; the commentary object is what gets pretty-printed.
            NavTarget.ITEM_COMMENTARY -> {
                requireNotNull(item) { "Missing item metadata" }
                val title = item.title?.nullIfBlank() ?: getString(R.string.json_explorer_item_title_empty)
                toolbar.setTitle(title)
                loadAndDisplayJson(item.commentary)
                searchView.visibility = View.VISIBLE
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        if (!newText.isBlank() && newText.length >= 3) {
                            jsonTextView.text = jsonTextView.text?.highlight(newText, highlightColor)
                        }
                        return true
                    }
                })
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.json_explorer_menu, menu)
        return true
    }

    override fun onDestroy() {
        // The section observer is removed only if one was added, which happens only when the
        // section started empty.
        sectionObserver?.run {
            currentSection?.removeObserver(this)
        }
        lifecycleObserver?.let { lifecycle.removeObserver(it) }
        lifecycleObserver = null
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs again after loadAndDisplayJson calls invalidateOptionsMenu, so sharing turns on
        // once the JSON has loaded.
        menu.findItem(R.id.json_explorer_menu_share)?.isEnabled = jsonLoaded
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Lets the user's own rotation setting decide the orientation on this screen.
     */
    override fun updateOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * Shares whatever text the JSON view currently holds. Returns false for other menu ids,
     * leaving them unhandled here.
     */
    private fun onShareMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.json_explorer_menu_share) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, jsonTextView.text.toString())
            startActivity(Intent.createChooser(intent, null))
            return true
        }
        return false
    }

    private fun onSectionButtonClick(section: Section, view: View) {
        startViewer(this, section, null, NavTarget.ITEM)
    }

    /**
     * The update callback can arrive off the main thread, so the view changes are posted to the UI
     * thread. Only END_UPDATE acts; it hides the spinner and reloads the items from the section.
     */
    private fun onSectionUpdate(section: Section, sectionRef: Section, metaData: Section.UpdateType, valueObject: Any?) {
        if (metaData == Section.UpdateType.END_UPDATE) {
            FlipboardManager.instance.runOnUiThread {
                loadingIndicator.visibility = View.GONE
                showFeedItems(section, section.loadItemsIfEmpty())
            }
        }
    }

    /**
     * Rows are read with getItemAtPosition rather than from the adapter, because in SECTION mode
     * the header button takes position 0 and the adapter's own indices are one lower.
     */
    private fun showFeedItems(section: Section, items: List<FeedItem>) {
        val adapter = ListItemAdapter(items)
        listView.adapter = adapter
        listView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val item = listView.getItemAtPosition(position) as FeedItem
            startViewer(this, section, item, NavTarget.ITEM)
        }
    }

    /**
     * Runs in lifecycleScope, so the work stops when the activity is destroyed. The list is hidden
     * and a spinner shown while StringUtils pretty-prints on the IO dispatcher. A null result
     * shows the failure text and leaves sharing off.
     */
    private fun loadAndDisplayJson(json: Any?) {
        lifecycleScope.launch {
            jsonLoaded = false
            listView.visibility = View.GONE
            loadingIndicator.visibility = View.VISIBLE
            val jsonString = withContext(Dispatchers.IO) {
                StringUtils.prettyPrintJson(json)
            }
            jsonTextView.text = jsonString ?: getString(R.string.json_explorer_json_loading_failed)
            loadingIndicator.visibility = View.GONE
            jsonLoaded = jsonString != null
            invalidateOptionsMenu()
        }
    }

    companion object {
        // Highlights every occurrence of the term, matching against text without diacritics and in lower case;
        // each character is folded on its own (kept as is where it folds to more or less than one), so offsets
        // found in the folded copy are offsets in this text
        private fun CharSequence.highlight(term: String, @ColorInt color: Int): CharSequence {
            // Example: for the text "Café" each character is decomposed, its marks are stripped
            // and it is lowercased, giving "cafe". A search for "cafe" then matches at 0, and the
            // span covers offsets 0 to 4 in the original text.
            val marks = Regex("\\p{InCombiningDiacriticalMarks}+")
            val input = String(CharArray(length) { i ->
                marks.replace(Normalizer.normalize(this[i].toString(), Normalizer.Form.NFD), "").lowercase(Locale.getDefault()).singleOrNull() ?: this[i]
            })
            val indexOfSearchTerm = input.indexOf(term)
            if (indexOfSearchTerm >= 0) {
                val spannable: Spannable = SpannableString(this)
                var offset = indexOfSearchTerm
                // Each new search starts at the end of the last match, so matches never overlap;
                // for "aaaa" and "aa" the spans are 0–2 and 2–4. With no match at all, the text is
                // returned unchanged.
                while (offset >= 0) {
                    val spanStart = offset
                    val spanEnd = offset + term.length
                    spannable.setSpan(BackgroundColorSpan(color), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    offset = input.indexOf(term, startIndex = spanEnd)
                }
                return spannable
            }
            return this
        }

        /**
         * The target goes under the same key that onCreate reads, so a null target makes the new
         * activity finish at once. Section and item travel through the IntentExtras helpers.
         */
        private fun startViewer(context: Context, section: Section?, item: FeedItem?, navTarget: NavTarget?) {
            val intent = Intent(context, JsonExplorerActivity::class.java).apply {
                with(IntentExtras) {
                    putSectionExtra(section)
                    putItemExtra(item)
                }
                putExtra("extra_display_type", navTarget)
            }
            context.startActivity(intent)
        }
    }
}

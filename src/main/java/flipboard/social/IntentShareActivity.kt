/*
 * Opens a share sheet for one feed item named by intent extras, or views the item's source URL
 * instead when the item cannot be found. createIntent packs the section id, item id, source URL
 * and navigation origin; onCreate resolves them into section, item and navFrom; onResume then
 * shows the sheet over an empty screen and finishes when it closes.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.feed.Post
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ClickEvent
import flipboard.gui.section.SheetOptions
import flipboard.gui.section.SectionActionDispatcher
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section

class IntentShareActivity : FlipboardActivity() {

    companion object {
        /**
         * onCreate reads back these same four extra keys, so the strings here and there must stay
         * identical.
         */
        fun createIntent(context: Context, section: Section, item: Post<FeedItem>, navFrom: String): Intent {
            val intent = Intent(context, IntentShareActivity::class.java)
            intent.putExtra("source_url", item.sourceUrl)
            intent.putExtra("extra_section_id", section.remoteId)
            intent.putExtra("item_id", item.core.id)
            intent.putExtra("flipboard_nav_from", navFrom)
            return intent
        }
    }

    override fun getScreenName(): String = "intent_share"

    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var navFrom: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing section id throws here at once.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        // Uses the user's own section with this id if there is one, otherwise wraps the bare id in
        // a new Section.
        section = (FlipboardManager.instance.currentUser.getSectionById(sectionId) ?: Section(
            TocSection(
                sectionId
            )
        ))
        val itemId = intent.getStringExtra("item_id")


        when (val item = section.findItemInAll(itemId)) {
            null -> {
                // The item is not available here, so open its source URL instead
                val url = intent.getStringExtra("source_url") ?: run { finish(); return }
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                finish()
            }

            else -> {
                // An empty View is the content, so only the transparent bottom sheet shows over
                // the previous screen.
                setBottomSheetEnabled(true)
                setContentView(View(this))
                bottomSheetLayout
                    .run {
                        setBackgroundColor(Color.TRANSPARENT)
                        setDefaultViewTransformer(null)
                    }
                this.item = item
                navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Close the activity once the share sheet is dismissed
        bottomSheetLayout.addOnSheetDismissedListener { finish() }

        // onResume runs on every return to the foreground, so the sheet is dispatched again each
        // time.
        SectionActionDispatcher.dispatchShare(
            ClickEvent(this, section, navFrom),
            SheetOptions.ItemSheetOptions(item, 0, false)
        )
    }
}

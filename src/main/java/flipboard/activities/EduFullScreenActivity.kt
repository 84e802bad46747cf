/*
 * Shows an educational user-comms message full screen, either as one sheet or as a swipeable set
 * of pages. Callers go through launch, which packs the comm id, pages, fallback drawable ids,
 * button label and close-button flag into Intent extras, and every later step re-reads them from
 * the intent through the read helpers. onCreate picks the layout by page count: one page binds the
 * sheet views directly, and two or more go through EduPagesAdapter in a ViewPager2 linked to a
 * TabLayout. Accepting or dismissing is reported to UserCommsManager under the comm id, and a back
 * press also dismisses.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ads2.UserCommsManager
import app.ads2.getFlipboardActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import flipboard.util.ImageLoader
import java.io.Serializable
import app.util2.AndroidUtils

class EduFullScreenActivity : FlipboardActivity() {
    companion object {
        /**
         * These keys are shared by launch and the read helpers. If a key is renamed on only one
         * side, the reader falls back to its default.
         */
        private const val INTENT_EXTRA_KEY_EDU_FULL_SCREEN_IMAGE_DRAWABLE_ID = "intentExtraKeyEduFullScreenImageDrawableId"
        private const val INTENT_EXTRA_KEY_EDU_FULL_SCREEN_ACTION_BUTTON_TITLE = "intentExtraKeyEduFullScreenActionButtonTitle"
        private const val INTENT_EXTRA_KEY_EDU_USER_COMM_ID = "intentExtraKeyEduUserCommId"
        private const val INTENT_EXTRA_KEY_EDU_FULL_SCREEN_PAGES = "intentExtraKeyEduFullScreenPages"
        private const val INTENT_EXTRA_KEY_EDU_FULL_SCREEN_SHOW_CLOSE_BUTTON = "intentExtraKeyEduFullScreenShowCloseButton"

        /**
         * Does nothing when pages is null or empty, so no screen opens for a comm without content.
         */
        fun launch(
            context: Context,
            userCommId: String,
            pages: List<UserCommsPage>?,
            defaultDrawableResId: List<Int>,
            primaryActionDisplay: String,
            showCloseButton: Boolean,
        ) {
            if (!pages.isNullOrEmpty()) {
                val intent = Intent(context, EduFullScreenActivity::class.java)

                // The casts let both lists travel as Serializable extras, which
                // readDefaultImageResIds and readPages read back. In multi-page mode the drawable
                // ids are matched to pages by position, while the single sheet uses only the first
                // id.
                intent.putExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_IMAGE_DRAWABLE_ID, defaultDrawableResId as Serializable)
                intent.putExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_ACTION_BUTTON_TITLE, primaryActionDisplay)
                intent.putExtra(INTENT_EXTRA_KEY_EDU_USER_COMM_ID, userCommId)
                intent.putExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_PAGES, pages as Serializable)
                intent.putExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_SHOW_CLOSE_BUTTON, showCloseButton)
                context.startActivity(intent)
            }
        }
    }

    /**
     * For example, a comm id of "welcome" gives "edu_full_screen_welcome". This value is also
     * passed as fromSection when the user accepts.
     */
    override fun getScreenName(): String {
        return "edu_full_screen_" + readUserCommId(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or pages extra yields an empty list, which the else branch below turns
        // into an immediate finish.
        val pages = intent?.let { intent -> readPages(intent) } ?: emptyList()
        // One page uses the plain sheet layout, two or more use the pager, and zero pages close
        // the screen.
        when (pages.size) {
            1 -> showSingleSheet(intent)
            in 2..Int.MAX_VALUE -> showMultiPage(intent)
            else -> finish()
        }
        // Registered for both layouts, so leaving with back dismisses the comm the same way the
        // close button does.
        addOnBackPressedListener {
            markSeenOnIdle(intent)
        }
    }

    /**
     * Reports the dismissal under the comm id and hands false back to the back-press listener.
     */
    private fun markSeenOnIdle(intent: Intent): Boolean {
        UserCommsManager.dismiss(readUserCommId(intent))
        return false
    }

    private fun showSingleSheet(intent: Intent) {
        setContentView(R.layout.edu_full_screen_sheet)
        val page = readPages(intent).firstOrNull()
        // Title and description are parsed as HTML. A page without them leaves the text views
        // empty.
        findViewById<TextView>(R.id.edu_full_screen_sheet_title).text =
            page?.title?.let { title ->
                HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }

        findViewById<TextView>(R.id.edu_full_screen_sheet_description).text =
            page?.text?.let { text ->
                HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }

        // The primary button only reports acceptance and does not finish this activity itself.
        findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary).apply {
            setText(readActionButtonTitle(intent))
            setOnClickListener {
                onPrimaryActionClicked(this@EduFullScreenActivity, intent, it)
            }
        }

        // Night mode reads only the dark image. So a page with a light image but no dark one falls
        // back to the default drawable at night.
        val imageUrl: String? =
            if (AndroidUtils.isInNightMode(this))
                page?.darkImage?.mediumURL
            else
                page?.image?.mediumURL

        findViewById<ImageView>(R.id.edu_full_screen_sheet_image).let {
            if (imageUrl.isNullOrBlank()) {
                // Only the first fallback id is used here. readDefaultImageResIds supplies a
                // one-item list when the extra is absent.
                it.setImageResource(readDefaultImageResIds(intent).first())
            } else {
                ImageLoader.from(this).load(imageUrl).into(it)
            }
        }

        // The listener is attached only when the button is shown. When hidden, the button is GONE
        // and takes no layout space.
        val closeButton = findViewById<ImageButton>(R.id.edu_full_screen_close_button)
        if (readShowCloseButton(intent)) {
            closeButton
                .setOnClickListener {
                    onCloseClicked(this, intent, it)
                }
            closeButton.visibility = View.VISIBLE
        } else {
            closeButton.visibility = View.GONE
        }
    }

    private fun onPrimaryActionClicked(activity: EduFullScreenActivity, intent: Intent, view: View) {
        UserCommsManager.accept(
            userCommId = activity.readUserCommId(intent),
            activity = activity,
            fromSection = activity.getScreenName()
        )
    }

    /**
     * The dismissal is reported first, and then the screen closes.
     */
    private fun onCloseClicked(activity: EduFullScreenActivity, intent: Intent, view: View) {
        UserCommsManager.dismiss(activity.readUserCommId(intent))
        activity.finish()
    }

    private fun showMultiPage(intent: Intent) {
        touchEnabled = false
        setContentView(R.layout.edu_multipage_container)
        val viewPager = findViewById<ViewPager2>(R.id.edu_multipage_viewpager)
        val tabLayout = findViewById<TabLayout>(R.id.edu_multipage_tablayout)

        // The adapter receives values read once at setup. That includes night mode, so the dark or
        // light choice is fixed for this adapter.
        val adapter = EduPagesAdapter(
            readUserCommId(intent),
            readActionButtonTitle(intent),
            readDefaultImageResIds(intent),
            AndroidUtils.isInNightMode(this@EduFullScreenActivity),
            readShowCloseButton(intent),
            pages = readPages(intent),
        ) {
            // The adapter's close callback ends this activity after the holder has reported the
            // dismissal.
            this@EduFullScreenActivity.finish()
        }
        viewPager.adapter = adapter

        // attach creates one tab per adapter item and keeps the tab selection in step with swipes.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            onTabConfigured(tab, position)
        }.attach()
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun readPages(intent: Intent): List<UserCommsPage> {
        // The typed getSerializableExtra overload only exists from API 33 on
        val pages: Serializable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_PAGES, Serializable::class.java)
        } else {
            intent.getSerializableExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_PAGES)
        }
        // This is an unchecked cast of whatever was stored under the pages key. An absent extra
        // gives an empty list.
        return pages as List<UserCommsPage>? ?: emptyList()
    }

    /**
     * Falls back to a blank id rather than null when the extra is missing.
     */
    private fun readUserCommId(intent: Intent) =
        intent.getStringExtra(INTENT_EXTRA_KEY_EDU_USER_COMM_ID) ?: ""

    /**
     * Defaults to false, so the close button stays hidden unless launch asked for it.
     */
    private fun readShowCloseButton(intent: Intent) =
        intent.getBooleanExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_SHOW_CLOSE_BUTTON, false)

    private fun onTabConfigured(tab: TabLayout.Tab, position: Int) {}

    private fun readActionButtonTitle(intent: Intent) =
        intent.getStringExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_ACTION_BUTTON_TITLE) ?: ""

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun readDefaultImageResIds(intent: Intent): List<Int> {
        val resIds: Serializable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_IMAGE_DRAWABLE_ID, Serializable::class.java)
        } else {
            intent.getSerializableExtra(INTENT_EXTRA_KEY_EDU_FULL_SCREEN_IMAGE_DRAWABLE_ID)
        }
        // Without the extra, one system transparent drawable serves as the fallback image.
        return resIds as List<Int>? ?: listOf(android.R.drawable.screen_background_light_transparent)
    }

    /**
     * Binds each page into a copy of the single-sheet layout, passing the launch settings and the
     * close callback down to every holder.
     */
    private class EduPagesAdapter(
        private val eduId: String,
        private val actionText: String,
        private val defaultImageResIds: List<Int>,
        private val isInDarkTheme: Boolean,
        private val showCloseButton: Boolean,
        private val pages: List<UserCommsPage>,
        private val onCloseClicked: () -> Unit,
    ) :
        RecyclerView.Adapter<EduPagesAdapter.PageViewHolder>() {
        /**
         * For example, with 3 pages only position 2 gets isLast = true, so only the final page
         * offers the action button.
         */
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            holder.bind(
                pages[position],
                position,
                isInDarkTheme,
                isLast = pages.size - 1 == position
            )
        }

        /**
         * Every holder gets the same comm id, label, fallback ids, close flag and callback. Only
         * the page and position vary at bind time.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.edu_full_screen_sheet, parent, false
            )

            return PageViewHolder(
                eduId,
                actionText,
                defaultImageResIds,
                showCloseButton,
                onCloseClicked,
                view
            )
        }

        override fun getItemCount() = pages.size

        class PageViewHolder(
            private val eduId: String,
            private val actionText: String,
            private val defaultImageResIds: List<Int>,
            private val showCloseButton: Boolean,
            private val onCloseClicked: () -> Unit,
            itemView: View,
        ) :
            RecyclerView.ViewHolder(itemView) {
            /**
             * The views are looked up once per holder and reused each time it is rebound to
             * another page.
             */
            private val titleView = itemView.findViewById<TextView>(R.id.edu_full_screen_sheet_title)
            private val descriptionView = itemView.findViewById<TextView>(R.id.edu_full_screen_sheet_description)
            private val imageView = itemView.findViewById<ImageView>(R.id.edu_full_screen_sheet_image)
            private val actionButton = itemView.findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary)
            private val closeButton = itemView.findViewById<ImageButton>(R.id.edu_full_screen_close_button)

            fun bind(page: UserCommsPage, position: Int, isInDarkTheme: Boolean, isLast: Boolean) {
                with(titleView) {
                    text = page.title?.let { text -> HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY) }
                }

                with(descriptionView) {
                    text = page.text?.let { description -> HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY) }
                }

                val imageUrl: String? =
                    if (isInDarkTheme)
                        page.darkImage?.mediumURL
                    else
                        page.image?.mediumURL

                // The fallback is picked by page position. With 3 pages and one default id, the
                // pages at positions 1 and 2 get no image set here.
                if (imageUrl.isNullOrEmpty()) {
                    defaultImageResIds.getOrNull(position)?.let {
                        imageView.setImageResource(it)
                    }
                } else {
                    ImageLoader
                        .from(itemView.context)
                        .load(imageUrl)
                        .into(imageView)
                }

                // INVISIBLE rather than GONE keeps the button's space on earlier pages, so the
                // layout does not shift on the last page.
                if (isLast) {
                    actionButton.apply {
                        setText(actionText)

                        setOnClickListener {
                            openPrimaryAction(holder = this@PageViewHolder, view = it)
                        }
                    }

                    actionButton.visibility = View.VISIBLE
                } else {
                    actionButton.visibility = View.INVISIBLE
                }

                // The listener is attached only when shown. Clicking it dismisses the comm and
                // then runs the adapter's close callback.
                if (showCloseButton) {
                    closeButton
                        .setOnClickListener {
                            handleCloseClick(holder = this@PageViewHolder, view = it)
                        }
                    closeButton.visibility = View.VISIBLE
                } else {
                    closeButton.visibility = View.GONE
                }
            }

            /**
             * The activity is resolved from the item view, so the holder keeps no activity
             * reference of its own. The acceptance is reported under the holder's comm id.
             */
            private fun openPrimaryAction(holder: EduPagesAdapter.PageViewHolder, view: View) {
                UserCommsManager.accept(
                    userCommId = holder.eduId,
                    activity = holder.itemView.getFlipboardActivity(),
                    fromSection = holder.itemView.getFlipboardActivity().getScreenName()
                )
            }

            /**
             * The dismissal is reported before the callback finishes the activity.
             */
            private fun handleCloseClick(holder: EduPagesAdapter.PageViewHolder, view: View) {
                UserCommsManager.dismiss(holder.eduId)
                holder.onCloseClicked()
            }
        }
    }
}

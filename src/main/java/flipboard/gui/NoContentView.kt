/*
 * Serves as the empty-feed placeholder inside a feed list, implementing the feed item view
 * contract with no item of its own. All of its content is decided in setLoading, which picks a
 * message, subtitle, action button and progress indicator from network state, the loading flag and
 * properties of section. The section property must be assigned before setLoading(false) is called
 * while the network is up, or reading the uninitialized lateinit throws.
 */
package flipboard.gui

import ads.MagazineActions
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.IntentLauncher
import app.ads2.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.gui.section.GroupMagazineHelper
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section

class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItemView {
    /**
     * Set by the owner and read only when the network is up and loading is false.
     */
    lateinit var section: Section

    override fun getView(): View {
        return this
    }

    /**
     * Binding ignores its arguments; the view's content is driven only by section and setLoading.
     */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {

    }

    /**
     * No feed item backs this view, so callers always get null.
     */
    override fun getItem(): Nothing? {
        return null
    }

    /**
     * Returns false to signal that the offset was not applied.
     */
    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    fun setLoading(loading: Boolean) {
        // Children are looked up on each call, so the layout inside this view must contain all
        // four ids.
        val messageTextView: TextView = findViewById(R.id.no_content_text)
        val subtitle: TextView = findViewById(R.id.no_content_subtitle)
        val progressBar: View = findViewById(R.id.no_content_busy)
        val button: FLButton = findViewById(R.id.no_content_button)

        // Being offline overrides everything else, including loading; only the message and
        // progress indicator change, so the subtitle and button keep whatever state an earlier
        // call left.
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
            messageTextView.setText(R.string.network_not_available)
            progressBar.visibility = View.GONE
        } else {
            if (loading) {
                messageTextView.setText(R.string.loading)
                subtitle.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            } else {
                // The checks run in order and the first match wins; e.g. a section with the
                // privateProfile style whose items are all muted shows the private-profile
                // message.
                if (section.hasStyle("privateProfile")) {
                    messageTextView.setText(R.string.profile_view_user_has_private_profile)
                    button.visibility = View.GONE
                } else if (section.hasStyle("sharedWithYou")) {
                    messageTextView.setText(R.string.no_shared_articles_title)
                    button.visibility = View.GONE
                } else if (section.hasStyle("flipsByFriends")) {
                    messageTextView.setText(R.string.flip_feed_empty_placeholder)
                    subtitle.visibility = View.GONE
                    button.run {
                        visibility = View.VISIBLE
                        setText(R.string.find_people_to_follow_button)
                        setOnClickListener {
                            // Passes the current user's section link along with the "flip_feed"
                            // origin tag.
                            IntentLauncher.openFindPeople(
                                this@NoContentView.context,
                                FlipboardManager.instance.currentUser.sectionLink,
                                "flip_feed"
                            )
                        }
                    }
                } else if (section.allItemsMuted()) {
                    // Every item in the section is muted, so the user is pointed to the
                    // muted-sources screen.
                    messageTextView.setText(R.string.hidden_items_alert_title)
                    // The smaller title size is set here and in the magazine branch, and no other
                    // branch sets the size back.
                    messageTextView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.no_content_title_text_size_small)
                    )
                    subtitle.run {
                        visibility = View.VISIBLE
                        setText(R.string.hidden_items_message)
                    }
                    button.run {
                        visibility = View.VISIBLE
                        setText(R.string.manage_muted_sources_button)
                        // The cast requires the hosting context to be a FlipboardActivity; when
                        // MuteActivity returns, the section is refreshed whatever the result code
                        // or data.
                        setOnClickListener {
                            (this@NoContentView.context as FlipboardActivity).startActivityWithCallback(
                                Intent(this@NoContentView.context, MuteActivity::class.java),
                                4354
                            ) { _: Int, _: Int, _: Intent? ->
                                FeedUpdater.refreshSection(section, false, false)
                            }
                        }
                    }
                } else if (section.isMagazine &&
                    // the section is one of the current user's magazines
                    FlipboardManager.instance.currentUser.allMagazines.any { it.remoteid == section.remoteId }
                ) {
                    // Reached only for magazines whose remote id matches one of the current user's
                    // magazines, so other empty magazines fall through to the generic messages.
                    messageTextView.setText(R.string.magazine_empty_state_title)
                    messageTextView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.no_content_title_text_size_small)
                    )
                    subtitle.run {
                        visibility = View.VISIBLE
                        setText(R.string.magazine_empty_state_description)
                    }
                    button.run {
                        visibility = View.VISIBLE
                        setText(R.string.view)
                        // The click opens the magazine, logs the view and then removes any group
                        // prompt stored for it.
                        setOnClickListener {
                            MagazineActions.openSmartMagazine(this@NoContentView.findActivity(), section)
                            MagazineActions.logMagazineView(section)
                            GroupMagazineHelper.removeGroupPrompt(section.remoteId)
                        }
                    }
                } else if (section.noItemsText != null) {
                    // Text supplied by the section takes precedence over the default empty
                    // message.
                    messageTextView.text = section.noItemsText
                    button.visibility = View.GONE
                    subtitle.visibility = View.GONE
                } else {
                    messageTextView.setText(R.string.toc_no_items_error_msg)
                    button.visibility = View.GONE
                    subtitle.visibility = View.GONE
                }
                // Every online branch that is not loading ends with the progress indicator hidden.
                progressBar.visibility = View.GONE
            }
        }
    }
}

/*
 * Asks the user to rate the app. Both buttons record a reply on the current user and hide the
 * card. bind later shows the card only while no reply has been stored. Rating also opens the app's
 * store listing, falling back to a web page.
 */
package flipboard.gui.section.item

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The "rate the app" card in a feed: rating opens the app's store page; either answer is kept in
 * the user's state so the card is not offered again.
 */
class RateMeItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {

    /**
     * Set only by bind with a non-null item, so calling getItem before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.rate_me_rate_button).setOnClickListener { rate() }
        findViewById<View>(R.id.rate_me_not_now_button).setOnClickListener { answer(REPLY_LATER) }
    }

    private fun rate() {
        // The reply is stored and the card hidden before the store is launched, so the answer is
        // kept even if no activity can open either link.
        answer(REPLY_RATE)
        val packageName = context.packageName
        try {
            // The market scheme is handled by an installed store app. If no app handles it,
            // startActivity throws ActivityNotFoundException and the web listing is opened
            // instead.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    private fun answer(reply: String) {
        // Any stored reply, "later" included, makes bind hide the card from then on.
        FlipboardManager.instance.currentUser.setRateMeReply(reply)
        visibility = View.GONE
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun isFullWidth(): Boolean = false

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        item ?: return
        feedItem = item
        // Visible only while rateMeReply is null. Both "rate" and "later" hide the card.
        visibility = if (FlipboardManager.instance.currentUser.rateMeReply == null) View.VISIBLE else View.GONE
    }

    companion object {
        private const val REPLY_RATE = "rate"
        private const val REPLY_LATER = "later"
    }
}

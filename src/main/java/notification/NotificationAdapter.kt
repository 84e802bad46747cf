/*
 * Shows notifications in a RecyclerView. Each NotificationListItem gets a view type from its
 * list-item type, or, for feed entries, from its feed item's notification type, and
 * onCreateViewHolder builds the matching holder. onBindViewHolder gives Bindable holders the feed
 * item, the current section and the persisted newest-read timestamp, and gives ClickBindable
 * holders a click action. NotificationViewHolder runs a fixed series of open bind hooks, and each
 * row subclass overrides only the hooks for its text, caption, media, badge or buttons. Contents
 * change only through updateItems, and the read timestamp only ever moves forward.
 */
package notification

import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.AndroidUtils
import app.util2.PreferenceDelegates
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import app.ads2.ActionSheet
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.ItemViewParams
import flipboard.gui.section.LinkRouter
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.SocialHelper
import app.ads2.CrashlyticsLogger
import app.ads2.StyledTypefaceSpan
import app.support.getRelativeTimeTiny
import app.usage.UsageEventFactory

/**
 * flActivity is the context for every inflated holder and the activity passed to every bind and
 * click action.
 */
class NotificationAdapter(private var flActivity: FlipboardActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list, replaced as a whole by updateItems. getItems returns this same list typed as
     * read-only, so a caller holding it sees later updates.
     */
    private val items = mutableListOf<NotificationListItem>()
    /**
     * Section from the last updateItems call, possibly null. It is handed unchanged to every bind
     * and click action.
     */
    private var section: Section? = null

    // Persisted creation time of the newest notification already seen; newer ones show the unread indicator
    private var newestReadNotificationTimestamp: Long by PreferenceDelegates.longPref(
        SettingsPrefs.getSettingsPrefs(),
        "newestReadNotificationTimestamp",
        -1L
    )

    fun getItems(): List<NotificationListItem> = items

    /**
     * Clears and refills the list, then calls notifyDataSetChanged, so every visible row is
     * rebound with no diffing.
     */
    fun updateItems(newSection: Section?, newItems: List<NotificationListItem>) {
        section = newSection
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Only raises the stored value. With 1000 stored, passing 900 keeps 1000 and passing 1200
     * stores 1200. Nothing is notified here, so rows already bound keep their indicator until they
     * are bound again.
     */
    fun updateNewestReadTimestamp(timestamp: Long) {
        if (timestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timestamp
        }
    }

    /**
     * viewType is an ordinal from getItemViewType, turned back into ViewType. Each ViewType maps
     * to exactly one holder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (ViewType.fromOrdinal(viewType)) {
            ViewType.HEADER -> HeaderViewHolder(flActivity, parent)
            ViewType.LOAD_MORE -> LoadMoreViewHolder(flActivity, parent)
            ViewType.NETWORK_ERROR -> NetworkErrorViewHolder(flActivity, parent)
            ViewType.ITEM_COMMENT -> CommentViewHolder(flActivity, parent)
            ViewType.ITEM_ACCEPT_INVITE -> AcceptInviteViewHolder(flActivity, parent)
            ViewType.ITEM_RETWEET -> RetweetViewHolder(flActivity, parent)
            ViewType.ITEM_LIKE -> LikeViewHolder(flActivity, parent)
            ViewType.ITEM_ADD -> AddViewHolder(flActivity, parent)
            ViewType.ITEM_DEFAULT -> DefaultViewHolder(flActivity, parent)
        }

    override fun getItemCount(): Int = items.size

    /**
     * Header, load-more and network-error rows are chosen by list-item type. Every other row is
     * chosen by its feed item's notification type.
     */
    override fun getItemViewType(position: Int): Int {
        val listItem = items[position]
        val viewType = when (listItem.type) {
            NotificationListItem.ListItemType.HEADER -> ViewType.HEADER
            NotificationListItem.ListItemType.LOAD_MORE -> ViewType.LOAD_MORE
            NotificationListItem.ListItemType.NETWORK_ERROR -> ViewType.NETWORK_ERROR
            else -> when (listItem.feedItem?.notificationType) {
                // A null feedItem or an unlisted notification type falls to ITEM_DEFAULT. For
                // example, TYPE_ACTIVITY_PUB_LIKE gives ITEM_LIKE, whose ordinal is 6.
                NotificationType.TYPE_COMMENT,
                NotificationType.TYPE_COMMENT_MENTION,
                NotificationType.TYPE_ACTIVITY_PUB_REPLY_DIRECT,
                NotificationType.TYPE_ACTIVITY_PUB_REPLY_THREAD,
                NotificationType.TYPE_ACTIVITY_PUB_MENTION -> ViewType.ITEM_COMMENT
                // Both follow and accepted-invite notifications use the row that can show a follow
                // button. TYPE_FOLLOW is not listed, so it gets the default row.
                NotificationType.TYPE_FOLLOW_YOU,
                NotificationType.TYPE_INVITE_ACCEPT -> ViewType.ITEM_ACCEPT_INVITE
                NotificationType.TYPE_LIKE,
                NotificationType.TYPE_ACTIVITY_PUB_LIKE -> ViewType.ITEM_LIKE
                NotificationType.TYPE_RETWEET,
                NotificationType.TYPE_ACTIVITY_PUB_ANNOUNCE -> ViewType.ITEM_RETWEET
                NotificationType.TYPE_ADD -> ViewType.ITEM_ADD
                else -> ViewType.ITEM_DEFAULT
            }
        }
        // RecyclerView only sees this ordinal. Creation decodes it with the same enum, so the two
        // stay consistent only while the enum order is shared.
        return viewType.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A row whose list item has no feed item is left as inflated or as last bound, and no
        // click action is attached to it.
        val feedItem = items[position].feedItem ?: return
        if (holder is Bindable) {
            holder.bind(flActivity, feedItem, section, newestReadNotificationTimestamp)
        }
        if (holder is ClickBindable) {
            // The block given here runs first on every row click. The position is captured at bind
            // time.
            holder.bindClickAction(flActivity, section, feedItem, NotificationStateAction(holder, this, feedItem, position))
        }
    }

    /**
     * Shows only the feed item's title in the drawer header layout.
     */
    private class HeaderViewHolder(
        context: Context,
        group: ViewGroup,
        view: View = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, group, false)
    ) : RecyclerView.ViewHolder(view), Bindable {
        private val titleView: TextView = itemView.findViewById(R.id.title)

        override fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadTimestamp: Long
        ) {
            titleView.text = feedItem.title
        }
    }

    /**
     * A static loading row that implements neither Bindable nor ClickBindable, so onBindViewHolder
     * does nothing to it.
     */
    private class LoadMoreViewHolder(
        context: Context,
        group: ViewGroup,
        view: View = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, group, false)
    ) : RecyclerView.ViewHolder(view)

    /**
     * A static error row with no binding, like the loading row.
     */
    private class NetworkErrorViewHolder(
        context: Context,
        group: ViewGroup,
        view: View = LayoutInflater.from(context).inflate(R.layout.notifications_network_error, group, false)
    ) : RecyclerView.ViewHolder(view)

    /**
     * Base for all feed rows, which share the notification_item layout. bind calls the open hooks
     * in a fixed order, and subclasses change a step by overriding its hook.
     */
    abstract class NotificationViewHolder(
        val activity: FlipboardActivity,
        parent: ViewGroup,
        view: View = LayoutInflater.from(activity).inflate(R.layout.notification_item, parent, false)
    ) : RecyclerView.ViewHolder(view), Bindable, ClickBindable {
        private val avatarView: ImageView = itemView.findViewById(R.id.notification_item_avatar)
        private val indicatorView: View = itemView.findViewById(R.id.notification_item_indicator)
        private val attributionBadgeView: AttributionBadgeView = itemView.findViewById(R.id.notification_item_avatar_badge)
        private val titleView: TextView = itemView.findViewById(R.id.notification_item_title)
        val textView: TextView = itemView.findViewById(R.id.notification_item_text)
        val captionView: TextView = itemView.findViewById(R.id.notification_item_caption)
        private val mediaView: FLMediaView = itemView.findViewById(R.id.notification_item_image)
        val overflowButton: View = itemView.findViewById(R.id.notification_item_button_overflow)
        val replyButton: View = itemView.findViewById(R.id.notification_item_button_reply)
        val favoriteButton: ImageView = itemView.findViewById(R.id.notification_item_button_favorite)
        val followButton: FollowButton = itemView.findViewById(R.id.notification_item_button_follow)
        /**
         * Written only by bind, so listeners created elsewhere, such as CommentViewHolder's attach
         * listener, read the item and section last bound.
         */
        protected var section: Section? = null
            private set
        protected var feedItem: FeedItem? = null
            private set

        init {
            // Set once at construction, so the tag stays the same across every recycled use of
            // this holder.
            followButton.from = "notification_list"
        }

        override fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadTimestamp: Long
        ) {
            this.section = section
            this.feedItem = feedItem
            // The reset clears the previous row's image. The view is made visible before bindMedia
            // because bindImage only loads into a visible mediaView; without this, a row once
            // hidden would never show an image again.
            mediaView.reset()
            mediaView.visibility = View.VISIBLE
            bindUnreadIndicator(feedItem, newestReadTimestamp)
            bindAvatarAndName(context, feedItem)
            bindTitle(feedItem)
            bindText(context, feedItem)
            bindCaption(context, feedItem)
            bindMedia(context, feedItem)
            // A null notification type counts as false. The same flag drives both the badge and
            // the action buttons.
            val isFromMeldeTor = feedItem.notificationType?.isFromMeldeTor() ?: false
            bindAttribution(isFromMeldeTor)
            bindContent(context, feedItem, section, isFromMeldeTor)
        }

        /**
         * Returns without setting a listener when the context is not a FlipboardActivity. The
         * adapter always passes flActivity.
         */
        override fun bindClickAction(context: Context, section: Section?, feedItem: FeedItem, block: () -> Unit) {
            val flipboardActivity = context as? FlipboardActivity ?: return
            itemView.setOnClickListener {
                block()
                val notificationType = feedItem.notificationType
                // Branch order: an item with referred items that is not TYPE_FOLLOW uses the
                // referred-item paths. Otherwise the first section link is opened. Otherwise the
                // actionURL is handled.
                if (notificationType != NotificationType.TYPE_FOLLOW && feedItem.hasReferredByItems()) {
                    // When the activity is not visible, the click runs only the block and
                    // navigates nowhere.
                    if (!flipboardActivity.isVisible()) {
                        return@setOnClickListener
                    }
                    // A magazine link takes precedence over a community link.
                    val link = feedItem.magazineSectionLink ?: feedItem.communitySectionLink
                    if (notificationType === NotificationType.TYPE_ADD && link != null) {
                        // Only an ungrouped notification hands its referred item to the opened section
                        val referredByItems = if (feedItem.grouped) null else feedItem.referredByItems
                        // validItem is null when there is no referred item, when the notification
                        // is grouped, or when toValidItem yields nothing. The section still opens,
                        // but nothing is cached under link.remoteid.
                        val validItem = referredByItems?.firstOrNull()?.toValidItem()
                        if (validItem != null) {
                            FeedItemCache.putItem(link.remoteid, validItem.value)
                        }
                        // The subtitle comes from the cached item, so it is null whenever nothing
                        // was cached.
                        val transition = LinkRouter.fromSectionLink(link)
                        transition.open(flipboardActivity, "notification_list", subtitle = validItem?.subtitle)
                    } else if (notificationType == NotificationType.TYPE_ACCEPTED_YOUR_INVITE && link != null) {
                        val transition = LinkRouter.fromSectionLink(link)
                        transition.open(flipboardActivity, "notification_list")
                    } else if (feedItem.actionURL != null && (notificationType === NotificationType.MILESTONE || notificationType === NotificationType.STATS)) {
                        FlipboardUrlHandler.handleUrl(flipboardActivity, Uri.parse(feedItem.actionURL), "notification_list", null)
                    } else {
                        // Fallback: opens the first referred item through openItem with comments
                        // not shown. If the list is empty, nothing opens.
                        feedItem.referredByItems?.getOrNull(0)?.let {
                            it.openItem(section, false)
                        }
                    }
                } else if (feedItem.sectionLinks?.isNotEmpty() == true) {
                    // Reached for TYPE_FOLLOW, or when there are no referred items. Only the first
                    // section link is used.
                    val feedSectionLink = feedItem.sectionLinks?.firstOrNull()
                    if (feedSectionLink != null) {
                        LinkRouter.fromSectionLink(feedSectionLink).open(flipboardActivity, "notification_list")
                    }
                } else if (feedItem.actionURL != null) {
                    // Errors from parsing or handling the URL are caught and logged together with
                    // the URL, so a bad link does not crash the click.
                    try {
                        FlipboardUrlHandler.handleUrl(flipboardActivity, Uri.parse(feedItem.actionURL), "notification_list", null)
                    } catch (e: Exception) {
                        CrashlyticsLogger.logException(e, feedItem.actionURL)
                    }
                }
            }
        }

        /**
         * The default hooks bind the avatar, the title, the text with its date, no caption, the
         * image, the unread indicator, no badge and no buttons.
         */
        protected open fun bindAvatarAndName(context: Context, feedItem: FeedItem) {
            bindAvatar(context, feedItem)
        }

        protected open fun bindTitle(feedItem: FeedItem) {
            setTitleText(feedItem)
        }

        protected open fun bindText(context: Context, feedItem: FeedItem) {
            bindTextWithDate(context, feedItem)
        }

        protected open fun bindCaption(context: Context, feedItem: FeedItem) {
            hideCaption()
        }

        protected open fun bindMedia(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }

        protected open fun bindUnreadIndicator(feedItem: FeedItem, newestReadTimestamp: Long) {
            setIndicatorVisibility(feedItem, newestReadTimestamp)
        }

        protected open fun bindAttribution(isFromMeldeTor: Boolean) {
            hideAttribution()
        }

        /**
         * Rows that keep this default have all four action buttons hidden.
         */
        protected open fun bindContent(context: Context, feedItem: FeedItem, section: Section?, isFromMeldeTor: Boolean) {
            hideActionButtons()
        }

        /**
         * Builds the action sheet anew on each click from the bound item. Mute appears when an
         * author section link exists. Block also needs the display name, user ID and service to be
         * non-null. Flag appears when a referred item exists.
         */
        protected fun bindOverflowButton(item: FeedItem, section: Section?) {
            overflowButton.visibility = View.VISIBLE
            overflowButton.setOnClickListener { view ->
                val context = itemView.context
                val actionSheet = ActionSheet(context)
                val authorSectionLink = item.authorSectionLink
                if (authorSectionLink != null) {
                    actionSheet.addItem(
                        R.string.show_less_mute_user,
                        onClicked = { MuteUserAction(this, authorSectionLink)() }
                    )
                    if (authorSectionLink.authorDisplayName != null &&
                        authorSectionLink.userID != null &&
                        authorSectionLink.service != null
                    ) {
                        actionSheet.addItem(
                            itemView.context.getString(
                                R.string.block_user_with_name,
                                authorSectionLink.authorDisplayName
                            ),
                            onClicked = { BlockUserAction(this, authorSectionLink, view)() }
                        )
                    }
                }

                // The report targets the first referred item, not the notification item itself.
                item.referredByItems?.firstOrNull()?.let { referredByItem ->
                    actionSheet.addItem(
                        R.string.flag_inappropriate,
                        onClicked = { ReportContentAction(
                            section,
                            referredByItem,
                            this
                        )() }
                    )
                }
                actionSheet.show()
            }
        }

        /**
         * A member extension, so it can only be called inside a holder. The reply button passes
         * true to show comments; the click fallback passes false.
         */
        fun FeedItem.openItem(section: Section?, showComments: Boolean) {
            SectionActionDispatcher.dispatchCommentWithSocial(
                SectionNavigationArgs(activity, section, "notification_list"),
                CommentOptions.ItemCommentOptions(this, showComments)
            )
        }

        /**
         * Makes the badge visible, which the default hideAttribution step leaves hidden.
         */
        protected fun bindAttributionBadge(type: AttributionBadgeView.AttributionType) {
            attributionBadgeView.visibility = View.VISIBLE
            attributionBadgeView.setAttribution(type)
        }

        /**
         * Loads a circle-cropped avatar with a default placeholder. Tapping the avatar opens the
         * author's profile.
         */
        private fun bindAvatar(context: Context, item: FeedItem) {
            ImageLoader.with(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .loadImage(item.authorImage)
                .into(avatarView)
            avatarView.setOnClickListener { openAuthorProfile(context, item) }
        }

        private fun setIndicatorVisibility(item: FeedItem, newestReadTimestamp: Long) {
            // The comparison is strict. With 1000 stored, an item created at 1000 counts as read
            // and one at 1001 shows the indicator. INVISIBLE keeps the layout space so rows stay
            // aligned.
            val visibility = if (item.dateCreated > newestReadTimestamp) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            indicatorView.visibility = visibility
        }

        /**
         * Passing false leaves the date out of the text, as AddViewHolder does when the date goes
         * in the caption. A null feed text sets the text view to null.
         */
        protected fun bindTextWithDate(context: Context, feedItem: FeedItem, showDateInText: Boolean = true) {
            val text = buildTextWithAuthor(context, feedItem.text, feedItem)
            textView.text = if (showDateInText) {
                // append modifies the builder and returns the same builder, so the text with its
                // date is one spannable.
                text?.append(buildDateSpan(context, feedItem))
            } else {
                text
            }
        }

        private fun setTitleText(item: FeedItem) {
            AndroidUtils.setTextOrHide(titleView, item.contentTitle)
        }

        /**
         * Prefers the author section link. Otherwise it builds a user section from userid and
         * service. With neither, the tap does nothing.
         */
        private fun openAuthorProfile(context: Context, item: FeedItem) {
            val authorSectionLink = item.authorSectionLink
            if (authorSectionLink != null) {
                val transition = LinkRouter.fromSectionLink(authorSectionLink)
                transition.open(context, "notification_list")
            } else {
                val userId = item.userid
                val service = item.service
                if (userId != null && service != null) {
                    val section = Section.fromUser(userId, service)
                    val transition = LinkRouter.fromSection(section)
                    transition.open(context, "notification_list")
                }
            }
        }

        /**
         * Returns null only for null text. Otherwise it resolves the author name and router the
         * same way openAuthorProfile does.
         */
        protected fun buildTextWithAuthor(context: Context, originalText: String?, feedItem: FeedItem): SpannableStringBuilder? {
            if (originalText == null) {
                return null
            }
            val spannableText = SpannableStringBuilder(originalText)

            var authorName: String? = null
            var navFrom: LinkRouter? = null
            val authorSectionLink = feedItem.authorSectionLink
            if (authorSectionLink != null) {
                authorName = authorSectionLink.authorDisplayName
                navFrom = LinkRouter.fromSectionLink(authorSectionLink)
            } else {
                authorName = feedItem.authorDisplayName
                val userId = feedItem.userid
                val service = feedItem.service
                if (userId != null && service != null) {
                    val section = Section.fromUser(userId, service)
                    navFrom = LinkRouter.fromSection(section)
                }
            }

            // Author name is shown bold and opens the author's profile
            if (authorName != null && navFrom != null) {
                // Only the first, case-sensitive match is styled. For "Ana liked Ana's post" with
                // author "Ana", characters 0 to 3 get both spans. If the name is absent, the plain
                // text is returned.
                val indexOfAuthor = spannableText.indexOf(authorName)
                if (indexOfAuthor != -1) {
                    val indexOfAuthorEnd = indexOfAuthor + authorName.length
                    // Both spans cover the same range, so the bold part and the clickable part
                    // always coincide.
                    spannableText.setSpan(
                        StyledTypefaceSpan(FlipboardManager.getInstance().boldTypeface),
                        indexOfAuthor,
                        indexOfAuthorEnd,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    spannableText.setSpan(
                        NotificationLinkSpan(navFrom, context),
                        indexOfAuthor,
                        indexOfAuthorEnd,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            return spannableText
        }

        /**
         * Builds a separate spannable of one space plus the relative time, colored textTertiary
         * across its whole length, so callers can append it to any text.
         */
        protected fun buildDateSpan(context: Context, feedItem: FeedItem): Spannable {
            val spannable = SpannableStringBuilder()
            spannable.append(" ${feedItem.dateCreated.getRelativeTimeTiny(context)}")
            spannable.setSpan(
                ForegroundColorSpan(
                    AndroidUtils.getThemeColor(context, R.attr.textTertiary)
                ),
                0,
                spannable.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            return spannable
        }

        private fun hideAttribution() {
            attributionBadgeView.visibility = View.GONE
        }

        private fun hideActionButtons() {
            overflowButton.visibility = View.GONE
            replyButton.visibility = View.GONE
            favoriteButton.visibility = View.GONE
            followButton.visibility = View.GONE
        }

        private fun hideCaption() {
            captionView.visibility = View.GONE
        }

        /**
         * The first referred item's imageUrl wins. Otherwise the content image's best fit is used
         * for a square of row_icon_size_notification pixels. If neither exists, the image is
         * hidden.
         */
        protected fun bindImage(context: Context, feedItem: FeedItem) {
            val referredByImage = feedItem.referredByItems?.getOrNull(0)?.imageUrl
            val itemIconSize = context.resources.getDimensionPixelSize(R.dimen.row_icon_size_notification)
            val imageUrl = referredByImage ?: feedItem.contentImage?.getBestFitUrl(itemIconSize, itemIconSize)
            if (mediaView.visibility == View.VISIBLE && imageUrl != null) {
                ImageLoader.with(context).loadUrl(imageUrl).intoMediaView(mediaView)
            } else {
                hideImage()
            }
        }

        private fun hideImage() {
            // Reset before hiding so a recycled row cannot keep showing the previous image.
            mediaView.reset()
            mediaView.visibility = View.GONE
        }

        /**
         * The first callback logs the report as successful and the second logs it as failed, both
         * with the same target ID.
         */
        internal fun showReportDialog(activity: FlipboardActivity, item: FeedItem, section: Section?, targetId: String) {
            SocialHelper.ModerationHelper.flagInappropriate(activity, section, item, targetId, false,
                { logReportEvent(item, section, true, targetId) },
                { logReportEvent(item, section, false, targetId) }
            )
        }

        internal fun logReportEvent(item: FeedItem, section: Section?, success: Boolean, targetId: String?) {
            val event = UsageEventFactory.create(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.report,
                section,
                item,
                null
            )
            // Success is recorded as 1 or 0, and nav_from is fixed to the notification list.
            event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            event.set(UsageEvent.CommonEventData.nav_from, "notification_list")
            event.set(UsageEvent.CommonEventData.target_id, targetId)
            event.submit()
        }
    }

    /**
     * Comment and mention rows. They add a caption split, a reply button, and a favorite button
     * kept current by an observer.
     */
    private class CommentViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {
        /**
         * Set in bindContent so the observer, which fires later, uses the flag from the latest
         * bind.
         */
        internal var isFromMeldeTor: Boolean = false

        init {
            // Keeps the favorite button in sync with the commented item while the row is on screen
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // Reads feedItem when the row attaches, and detaching removes the observer through
                // the same lookup.
                override fun onViewAttachedToWindow(v: View) {
                    feedItem?.referredByItems?.firstOrNull()?.addObserver(commentaryObserver)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    feedItem?.referredByItems?.firstOrNull()?.removeObserver(commentaryObserver)
                }
            })
        }

        /**
         * Declared after the init block but only read when the view attaches, which is after
         * construction, so it is initialized by then.
         */
        internal val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                // Redraws the favorite button from the changed item, using the holder's current
                // section and stored flag.
                updateFavorite(item, section, isFromMeldeTor)
            }
        }

        /**
         * Shows the heart only for a non-null item with the flag set. An item liked on the
         * "flipboard" service gets a filled, untinted heart; otherwise an outline tinted
         * newTextSecondary. Otherwise the button is hidden.
         */
        internal fun updateFavorite(item: FeedItem?, section: Section?, isFromMeldeTor: Boolean) {
            if (item != null && isFromMeldeTor) {
                val favorited = item.isLikedOnService("flipboard")
                favoriteButton.setImageResource(if (favorited) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart)
                AndroidUtils.setImageTint(favoriteButton, if (favorited) null else AndroidUtils.getThemeColor(activity, R.attr.newTextSecondary))
                favoriteButton.visibility = View.VISIBLE
                favoriteButton.setOnClickListener {
                    SectionActionDispatcher.dispatchLikeInfo(
                        SectionNavigationArgs(activity, section, "notification_list"),
                        ItemViewParams.ItemViewItemParams(item, "flipboard", null)
                    )
                }
            } else {
                favoriteButton.visibility = View.GONE
            }
        }

        override fun bindAttribution(isFromMeldeTor: Boolean) {
            bindAttributionBadge(
                if (isFromMeldeTor) {
                    AttributionBadgeView.AttributionType.SERVICE_FEDIVERSE
                } else {
                    AttributionBadgeView.AttributionType.COMMENT
                }
            )
        }

        /**
         * Overflow, reply and favorite are bound only when referred items exist. The follow button
         * is always hidden here.
         */
        override fun bindContent(context: Context, feedItem: FeedItem, section: Section?, isFromMeldeTor: Boolean) {
            this.isFromMeldeTor = isFromMeldeTor
            followButton.visibility = View.GONE
            val referredByItems = feedItem.referredByItems
            if (referredByItems != null && referredByItems.isNotEmpty()) {
                bindOverflowButton(feedItem, section)
                val referredItem = referredByItems.firstOrNull()
                replyButton.visibility = View.VISIBLE
                // Reply opens the first referred item with comments shown.
                replyButton.setOnClickListener { referredItem?.openItem(section, true) }
                updateFavorite(referredItem, section, isFromMeldeTor)
            } else {
                overflowButton.visibility = View.GONE
                replyButton.visibility = View.GONE
                favoriteButton.visibility = View.GONE
            }
        }

        override fun bindText(context: Context, feedItem: FeedItem) {
            // The split needs both textNoCaption and caption to be non-blank. Then the text uses
            // textNoCaption without a date and the date moves to the caption. Otherwise the full
            // text carries the date.
            val hasCaption = !feedItem.textNoCaption.isNullOrBlank() && !feedItem.caption.isNullOrBlank()
            val textWithAuthor = buildTextWithAuthor(
                context = context,
                originalText = if (hasCaption) feedItem.textNoCaption else feedItem.text,
                feedItem = feedItem
            )
            textView.text = if (hasCaption) textWithAuthor else textWithAuthor?.append(buildDateSpan(context, feedItem))
        }

        override fun bindCaption(context: Context, feedItem: FeedItem) {
            // Uses the same condition as bindText, so the date appears exactly once: in the
            // caption when split, else in the text.
            val captionText = if (!feedItem.textNoCaption.isNullOrBlank() && !feedItem.caption.isNullOrBlank()) {
                buildTextWithAuthor(
                    context = context,
                    originalText = feedItem.caption,
                    feedItem = feedItem
                )?.append(buildDateSpan(context, feedItem))
            } else {
                null
            }
            AndroidUtils.setTextOrHide(captionView, captionText)
        }
    }

    /**
     * Like rows. They show the LIKE badge unless the flag is set, with the default image.
     */
    private class LikeViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        override fun bindAttribution(isFromMeldeTor: Boolean) {
            bindAttributionBadge(if (isFromMeldeTor) AttributionBadgeView.AttributionType.SERVICE_FEDIVERSE else AttributionBadgeView.AttributionType.LIKE)
        }

        override fun bindMedia(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }
    }

    private class RetweetViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        override fun bindAttribution(isFromMeldeTor: Boolean) {
            // Repost rows reuse the ADD badge unless the flag is set.
            bindAttributionBadge(if (isFromMeldeTor) AttributionBadgeView.AttributionType.SERVICE_FEDIVERSE else AttributionBadgeView.AttributionType.ADD)
        }

        override fun bindMedia(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }
    }

    private class AddViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {
        /**
         * Status text of the first referred item, or null when there is none.
         */
        private fun referredStatusText(feedItem: FeedItem): String? {
            val statusItem = feedItem.referredByItems?.firstOrNull()
            return statusItem?.statusText
        }

        override fun bindText(context: Context, feedItem: FeedItem) {
            val statusText = referredStatusText(feedItem)
            // The date goes in the text only when there is no status text. For example, status
            // "Nice read" puts the date after the caption instead.
            bindTextWithDate(context, feedItem, statusText.isNullOrEmpty())
        }

        override fun bindCaption(context: Context, feedItem: FeedItem) {
            val statusText = referredStatusText(feedItem)
            // A null status gives a null caption, because buildTextWithAuthor returns null for
            // null text.
            val statusCaption = buildTextWithAuthor(context, statusText, feedItem)?.append(buildDateSpan(context, feedItem))
            AndroidUtils.setTextOrHide(captionView, statusCaption)
        }

        override fun bindAttribution(isFromMeldeTor: Boolean) {
            // Always the ADD badge, whatever the flag.
            bindAttributionBadge(AttributionBadgeView.AttributionType.ADD)
        }

        override fun bindContent(context: Context, feedItem: FeedItem, section: Section?, isFromMeldeTor: Boolean) {
            followButton.visibility = View.GONE
            val statusText = referredStatusText(feedItem)
            val hasStatusText = !statusText.isNullOrEmpty()
            val referredItem = feedItem.referredByItems?.firstOrNull()
            // Overflow and reply need status text, a referred item and a non-null section
            // together. Favorite is hidden in every case.
            if (hasStatusText && referredItem != null && section != null) {
                bindOverflowButton(feedItem, section)
                replyButton.visibility = View.VISIBLE
                replyButton.setOnClickListener { referredItem.openItem(section, true) }
                favoriteButton.visibility = View.GONE
            } else {
                overflowButton.visibility = View.GONE
                replyButton.visibility = View.GONE
                favoriteButton.visibility = View.GONE
            }
        }

        override fun bindMedia(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }
    }

    private class DefaultViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        /**
         * Fediverse rows get that badge. All others fall back to the base class, which hides the
         * badge.
         */
        override fun bindAttribution(isFromMeldeTor: Boolean) {
            if (isFromMeldeTor) {
                bindAttributionBadge(AttributionBadgeView.AttributionType.SERVICE_FEDIVERSE)
            } else {
                super.bindAttribution(false)
            }
        }

        override fun bindMedia(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }
    }

    private class AcceptInviteViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        /**
         * Only the follow button can appear. It follows the section the current user returns for
         * the first section link, and is hidden when there are no links.
         */
        override fun bindContent(context: Context, feedItem: FeedItem, section: Section?, isFromMeldeTor: Boolean) {
            overflowButton.visibility = View.GONE
            replyButton.visibility = View.GONE
            favoriteButton.visibility = View.GONE

            val links = feedItem.sectionLinks?.takeIf { it.isNotEmpty() }
            if (links != null) {
                followButton.visibility = View.VISIBLE
                followButton.setSection(FlipboardManager.getInstance().getUser().getOrAddSectionFromFeedLink(links[0]))
            } else {
                followButton.visibility = View.GONE
            }
        }
    }

    /**
     * onBindViewHolder calls bind only on holders that implement this interface.
     */
    interface Bindable {
        fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadTimestamp: Long)
    }

    /**
     * Implementations must run block when the row is clicked.
     */
    interface ClickBindable {
        fun bindClickAction(context: Context, section: Section?, feedItem: FeedItem, block: () -> Unit)
    }

    /**
     * Ordinals are the view-type ints, so adding or reordering entries changes which number maps
     * to which row.
     */
    enum class ViewType {
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        ITEM_COMMENT,
        ITEM_ACCEPT_INVITE,
        ITEM_RETWEET,
        ITEM_LIKE,
        ITEM_ADD,
        ITEM_DEFAULT;

        companion object {
            /**
             * Any unknown int, such as 9 or -1, decodes to ITEM_DEFAULT.
             */
            fun fromOrdinal(value: Int) = entries.find { it.ordinal == value } ?: ITEM_DEFAULT
        }
    }
}

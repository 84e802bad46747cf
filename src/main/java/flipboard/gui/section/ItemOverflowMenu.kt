/*
 * Builds the action sheets that open from a feed item's overflow button and carries out the user's
 * choice: liking, third-party social actions, pinning, flipping, sharing, reporting, removing, and
 * the "show less like this" tuning flow. showItemOverflow assembles the root sheet and hands off
 * to showReportMenu, showLessLikeThis and their sub-sheets. Most of these paths submit a usage
 * event, and choices that change the feed also post an ItemFeedback on the current user's
 * itemFeedbackBus. subscribeToItemEvents listens on that bus and turns each feedback reason into a
 * snackbar or an undo dialog. The less-like-this panel collects choices in mutable sets and Ref
 * holders that async board loads and row callbacks fill in, and only its footer click reads them
 * and sends the requests.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.disposables.Disposable
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import app.util2.AndroidUtils
import experiments.FeedTuningExperiment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageSaver
import flipboard.util.SocialHelper
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import rx.ObserverAdapter
import rx.bindTo
import app.customfeed.CustomFeedTuningPresenter
import app.ads2.ActionSheet
import app.ads2.ImageSaveChecker
import app.ads2.capitalizeWords
import app.ads2.imageAttributionDomain
import app.ads2.linkifySectionLinks
import app.usage.UsageEventFactory
import app.util.StringFormatter
import app.util.nullIfBlank
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.ads2.ActionListItemViewHolder
import app.ads2.IntentLauncher
import app.ads2.SnackbarHelper
import app.ads2.formatHashPrefix
import flipboard.gui.DialogBuilder
import flipboard.model.BoardsResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.ConfigHolder
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
import com.flipboard.data.models.ValidSectionLink

/**
 * Handles all overflow menu logic.
 */
object ItemOverflowMenu {
    /**
     * Pairs a related topic's remote id with its display title. The off-topic report sheet builds
     * these from item.relatedTopics: the title is shown in each row and joined into the log
     * target, and the remote id is sent when the topic is flagged.
     */
    class TopicLink(
            val remoteId: String,
            val title: String)

    /**
     * Displays the overflow menu for this [FeedItem].
     */
    @JvmStatic
    fun showItemOverflow(
            activity: FlipboardActivity,
            anchor: View,
            item: FeedItem,
            section: Section,
            showLikeOption: Boolean,
            showMuteOption: Boolean,
            showBoostOption: Boolean,
            showShareOption: Boolean,
            showReportOption: Boolean
    ) {
        /**
         * The overflow tap is logged before any row is built, so the event is submitted even when
         * none of the optional rows qualify.
         */
        val usageEvent = UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_item_overflow, section, item, null)
        usageEvent.submit()

        /**
         * Rows appear in the order addItem is called below, so the order of these blocks is the
         * on-screen order. show() is called only at the very end, after every row has been added.
         */
        val sheet = ActionSheet.create(activity)

        // Display the reason this was recommended, if any.
        val reason = buildReasonText(activity, item, section, "layout_overflow")
        /**
         * The same reason text is passed to showLessLikeThis further down, which reuses it as that
         * sheet's title.
         */
        reason?.let {
            sheet.setTitle(it)
        }

        // Add social actions for items from a known third party service.
        val service = FlipboardApp.getInstance()
        /**
         * Third-party rows need a service the current user knows and a display name from its
         * config. If getConfigService returns null or the name is null, the whole block is
         * skipped.
         */
        if (item.isFromThirdPartyService && service.currentUser.isServiceKnown(item.service)) {
            val configService = service.getConfigService(item.service)
            val thirdPartyServiceName = configService?.displayName()
            if (thirdPartyServiceName != null) {
                // The social actions act on the flip attribution item when there is one and fall
                // back to the item itself. Bookmark state, the socialActivityId and the follow
                // target therefore come from the attributed post.
                val flipAttributionItem = item.flipAttributionItem ?: item
                val serviceIcon = service.getServiceIcon(flipAttributionItem.service)

                // Add option for boosting via MeldeTor.
                if (item.isFromMeldeTor()) {
                    val boostTitle = activity.getString(R.string.social_action_boost_on_service_format,
                            thirdPartyServiceName)
                    sheet.addItem(boostTitle,
                            icon = AndroidUtils.getDrawableById(activity, R.drawable.ic_boost_thin),
                            iconUrl = serviceIcon) {
                        // Each click builds its own ClickEvent with the "layout_overflow" origin
                        // and wraps the item in a FeedItemHolder for the dispatcher.
                        ActionDispatcher.dispatchMastodonBoost(ClickEvent(activity, section, "layout_overflow"), FeedItemHolder(item))
                    }
                }

                // Add option for bookmarking via MeldeTor.
                if (item.isFromMeldeTor()) {
                    // The bookmarked state is read once, while the sheet is built. The row's
                    // label, its icon and which request the tap sends all follow this snapshot,
                    // even if the flag changes before the tap.
                    val isBookmarked = flipAttributionItem.isBookmarked
                    val bookmarkedStringId = if (isBookmarked) {
                        R.string.social_action_bookmarked_on_service_format
                    } else {
                        R.string.social_action_bookmark_on_service_format
                    }
                    val bookmarkString = activity.getString(bookmarkedStringId, thirdPartyServiceName)
                    val iconRes = if (isBookmarked) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark
                    sheet.addItem(bookmarkString,
                            icon = AndroidUtils.getDrawableById(activity, iconRes),
                            iconUrl = serviceIcon) {
                        // The request runs on the IO thread. The local isBookmarked flag is
                        // flipped only in doOnComplete, so a request that errors leaves it
                        // unchanged, and ObserverAdapter takes the stream's result.
                        if (isBookmarked) {
                            FlipboardApp.getInstance().accountService.client
                                    .removeBookmark(flipAttributionItem.socialActivityId,
                                            FlipboardApp.getInstance().currentUser.userId)
                                    .doOnComplete {
                                        flipAttributionItem.isBookmarked = false
                                    }
                                    .subscribeOnIoThread().subscribe(ObserverAdapter())
                        } else {
                            FlipboardApp.getInstance().accountService.client
                                    .addBookmark(flipAttributionItem.socialActivityId,
                                            FlipboardApp.getInstance().currentUser.userId)
                                    .doOnComplete {
                                        flipAttributionItem.isBookmarked = true
                                    }
                                    .subscribeOnIoThread().subscribe(ObserverAdapter())
                        }
                    }
                }

                // Add option for following via MeldeTor, bluesky.
                if (item.isFromBluesky() || item.isFromMeldeTor()) {
                    // Follow is offered for either service only when the original of the
                    // attributed item has an author section link. The request sends that link's
                    // user id under the item's own service.
                    val original = flipAttributionItem.findOriginal()
                    original.authorSectionLink?.let { sectionLink ->
                        val followString = activity.getString(R.string.social_action_follow_user_on_service_format,
                                sectionLink.authorDisplayName,
                                thirdPartyServiceName)
                        sheet.addItem(followString,
                                icon = AndroidUtils.getDrawableById(activity, R.drawable.find_friends),
                                iconUrl = serviceIcon) {
                            FlipboardApp.getInstance().accountService.client
                                    .followUsers(listOf(sectionLink.userID), item.service, null)
                                    .subscribeOnIoThread().subscribe(ObserverAdapter())
                        }
                    }

                }
            }
        }

        // Add an option to like this item.
        val isUserAuthenticated = !service.currentUser.isNotLoggedIn
        /**
         * Like requires the caller's flag, a likeable item and a logged-in user. Label, icon and
         * tint follow the current liked state; for example, a liked item gets the "liked" label,
         * the filled heart and a transparent tint resource.
         */
        if (showLikeOption && item.isLikeable() && isUserAuthenticated) {
            val isLiked = item.isLiked
            val likeStringId = if (isLiked) R.string.item_was_liked_state else R.string.like_button
            val iconResId = if (isLiked) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart
            val iconColorId = if (isLiked) android.R.color.transparent else 0
            sheet.addItem(likeStringId,
                    iconRes = iconResId,
                    iconColorRes = iconColorId) {
                // The anchor view is passed along as the item view, together with a fresh
                // ClickEvent tagged "layout_overflow".
                ActionDispatcher.dispatchLikeInfo(
                        ClickEvent(activity, section, "layout_overflow"),
                        ItemViewParams.ItemViewItemParams(item, itemView = anchor))
            }
        }

        // Add options to see less like this and to mute, if allowed.
        if (item.flintAd == null && ((service.isTopicLocale && section.isTopicFeed) || item.canMute)) {
            // These rows exist only for items without a flint ad, and then only for a topic feed
            // in a topic locale or for an item that allows muting. The same reason text is handed
            // to the show-less sheet as its title.
            sheet.addItem(R.string.show_less_like_this,
                    iconRes = R.drawable.ic_show_less_like_this) {
                showLessLikeThis(activity, item, section, reason, "layout_overflow")
            }

            // Passing true for showAsCheckbox makes the mute row a plain action that fires the
            // callback at once with exactly one flag set. The domain or author is therefore muted
            // as soon as the row is tapped, unlike the show-less sheet, where the choice waits for
            // the footer.
            addMuteDomainOption(activity, sheet, item, true) { isDomainChecked, isAuthorChecked ->
                if (isDomainChecked) {
                    logShowLess(item, section, true, "mute_domain", null, "layout_overflow_root")
                    FlipboardApp.getInstance().currentUser.muteSourceDomain(item.sourceDomain)
                }

                if (isAuthorChecked) {
                    muteAuthor(item, section, "layout_overflow_root")
                }
            }
        }

        // Add an option to pin this item.
        if (AppConfig.config.enableVenetiaMagazineAdvancement
            && section.isMagazine
            && section.isEditableBy(service.currentUser)) {
            // The pin row requires the config flag, a magazine section and edit rights. Label and
            // icon mirror item.pinned. Tapping an unpinned item flags it against the magazine
            // target; tapping a pinned one calls dismissRecommendation on the same target; both
            // report to a PinItemCallback.
            sheet.addItem(
                if (item.pinned) R.string.item_action_unpin else R.string.item_action_pin,
                iconRes = if (item.pinned) R.drawable.ic_blnc_pinned_filled else R.drawable.ic_blnc_pin) {
                val callback = PinItemCallback(item, section, activity)
                if (!item.pinned) {
                    FlipboardApp.getInstance().currentUser.flagItem(
                        section.meta.magazineTarget,
                        item.id,
                        callback
                    )
                } else {
                    FlipboardApp.getInstance().currentUser.dismissRecommendation(
                        section.meta.magazineTarget,
                        callback
                    )
                }
            }
        }

        // Add an option to flip this item, if allowed.
        if (showMuteOption && item.canShareUrl()) {
            // This row is gated by showMuteOption together with canShareUrl. It dismisses the
            // sheet itself after dispatching the flip action.
            sheet.addItem(
                R.string.action_sheet_flip_item_into_magazine,
                iconRes = R.drawable.ic_blnc_flip) {
                ActionDispatcher.dispatchFlipAction(
                    ClickEvent(activity, section, "layout_overflow"),
                    SectionItemRequest.FeedItemTarget(item))
                sheet.dismiss()
            }
        }

        // Add an option to share this item, if allowed.
        if (showBoostOption && item.canShareUrl()) {
            // The share row is gated by showBoostOption and canShareUrl. showReportOption does not
            // gate any row here; it is only forwarded inside the ClickEvent to the share
            // dispatcher.
            sheet.addItem(R.string.share_button, iconRes = R.drawable.ic_blnc_share) {
                ActionDispatcher.dispatchShare(ClickEvent(activity, section,
                        "layout_overflow",
                        showReportOption),
                        SheetOptions.ItemSheetOptions(item))
            }
        }

        // Add an option to view this item on the web.
        sheet.addItem(
                R.string.view_on_web_popover,
                iconRes = R.drawable.ic_open_in_new) {
            // View-on-web is added unconditionally. The source is opened first, and then a
            // tap_view_on_web event is logged with the item's service and the "layout_overflow"
            // origin.
            SocialHelper.openItemSource(activity, item)

            val webviewEvent = UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
            webviewEvent.set(UsageEvent.CommonEventData.nav_from, "layout_overflow")
            webviewEvent.submit()
        }

        // Add an option to copy the link for this item, if available.
        item.sourceURL?.nullIfBlank()?.let { url ->
            sheet.addItem(R.string.copy_link_button, iconRes = R.drawable.ic_link) {
                // This row exists only when sourceURL is non-null and not blank. The URL is
                // captured when the sheet is built and copied as is.
                AndroidUtils.copyToClipboardRes(activity, url, R.string.copied_link_to_clipboard)
            }
        }

        // Add an option to save the image for this item, if available.
        if (ImageSaveChecker.canSave(item)) {
            sheet.addItem(R.string.save_image_to_device, iconRes = R.drawable.icon_download) {
                // ImageSaveChecker decides whether the row appears. Saving goes through the
                // saver's permission-aware entry point with the item and section.
                ImageSaver.saveImageWithPermission(activity, item, section)
            }
        }

        // Add an option to report this item.
        sheet.addItem(R.string.flag_inappropriate, iconRes = R.drawable.ic_report) {
            // The report row is always present. It opens the separate report sheet, which submits
            // its own tap_report event with the same origin.
            showReportMenu(activity, item, section, "layout_overflow")
        }

        // Add an option to remove this item, if allowed.
        val isEditable = section.isEditableBy(service.currentUser)
        /**
         * Removal needs edit rights on the section or authorship of the item, plus a magazine id
         * from findMagazineId. A null id hides both remove and promote. Community feeds get the
         * group-specific label.
         */
        val isAuthor = item.isAuthor(service.currentUser)
        val removeTarget = SnackbarHelper.findMagazineId(section, item)
        if ((isEditable || isAuthor) && removeTarget != null) {
            val removeStringId = if (section.isCommunityFeed) {
                R.string.action_sheet_remove_from_group
            } else {
                R.string.action_sheet_remove
            }
            sheet.addItem(removeStringId, iconRes = R.drawable.ic_remove_circle_outline) {
                SocialHelper.removeFromMagazine(activity, item, section)
            }

            // Add an option to promote this image to the cover, if allowed.
            if (isEditable && item.isStatus.not()) {
                // Promote-to-cover sits inside the remove block, so it also needs a magazine id.
                // It additionally requires edit rights, so authorship alone is not enough, and it
                // is skipped for status items.
                val promoteStringId = R.string.action_sheet_promote_to_cover
                sheet.addItem(promoteStringId, iconRes = R.drawable.ic_add_photo_alternate) {
                    SocialHelper.promoteToCover(item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }

        /**
         * The sheet is shown once, with every qualifying row already added.
         */
        sheet.show()
    }

    /**
     * Subscribes a [FeedbackResultHandler] to the current user's item feedback events.
     */
    fun subscribeToItemEvents(activity: FlipboardActivity, contentView: View): Disposable {
        // Each value posted on the user's itemFeedbackBus is handed to a FeedbackResultHandler
        // tied to the given content view. The caller keeps the returned Disposable to end the
        // subscription.
        val currentUser = FlipboardApp.getInstance().currentUser
        return currentUser
                .itemFeedbackBus
                .observe()
                .bindTo(activity)
                .subscribe(FeedbackResultHandler(contentView, activity, currentUser))
    }

    /**
     * Opens the report sheet after logging a tap_report event with navFrom. Each reason row either
     * flags the item through reportItemMenu, opens a further sheet or dialog, or, for paywall,
     * flags the item directly.
     */
    fun showReportMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val usageEvent = UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_report, section, feedItem, null)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()

        ActionSheet.create(activity).apply {
            // The title is set only for local feeds (isNotLocalFeed false) and items without a
            // flint ad.
            if (!section.isNotLocalFeed && feedItem.flintAd == null) {
                setTitle(R.string.report_inappropriate_title)
            }
            // The off-topic row is offered only when the item has related topics. The mapped list
            // is passed to the off-topic sheet as its rows.
            val topics = feedItem.relatedTopics.map { TopicLink(it.remoteid, it.title) }
            if (topics.isNotEmpty()) {
                addItem(R.string.less_like_this_off_topic) {
                    showOffTopicDialog(activity, feedItem, section, navFrom, topics)
                }
            }
            // The paywall row is hidden for items already marked as paywalled.
            if (!feedItem.paywall) {
                addItem(R.string.less_like_this_paywall,
                        onClicked = FlagPaywallAction(feedItem, section, navFrom))
            }
            addItem(R.string.report_content_type_intrusive_ads,
                    onClicked = IntrusiveAdReportAction(activity, feedItem, section, navFrom))
            addItem(R.string.report_content_type_infringement) {
                showInfringementDialog(activity, feedItem, section, navFrom)
            }
            addItem(R.string.report_content_type_offensive,
                    onClicked = OffensiveReportAction(activity, feedItem, section, navFrom))
            addItem(R.string.report_content_type_explicit,
                    onClicked = NsfwReportAction(activity, feedItem, section, navFrom))
            addItem(R.string.report_content_type_objectionable,
                    onClicked = ObjectionableReportAction(activity, feedItem, section, navFrom))
            // Each time this sheet's dismiss listener fires, an unsuccessful report with a null
            // method is logged.
            setOnDismissListener { dialog -> onReportDismissed(feedItem, section, navFrom, dialog) }
        }.show()
    }

    private fun showInfringementDialog(activity: FlipboardActivity,
                                       item: FeedItem,
                                       section: Section,
                                       navigationFrom: String) {
        ActionSheet.create(activity)
                .apply {
                    addItem(R.string.report_content_type_infringement_copyright,
                            onClicked = CopyrightReportAction(item, section, navigationFrom, activity))
                    addItem(R.string.report_content_type_infringement_ip,
                            onClicked = TrademarkReportAction(item, section, navigationFrom, activity))
                    setOnDismissListener { dialog -> onInfringementDismissed(item, section, navigationFrom, dialog) }
                }.show()
    }

    // Flags the item, logging the report as confirmed or cancelled depending on the button pressed.
    internal fun reportItemMenu(activity: FlipboardActivity,
                                item: FeedItem,
                                section: Section,
                                navigationFrom: String,
                                reportType: String,
                                usageType: String,
                                showConfirmation: Boolean = true) {
        // The two listeners log the report as confirmed or cancelled, with usageType as the
        // method. flagInappropriate receives reportType separately, so the server-side type and
        // the logged method can differ, for example "intrusiveads" versus "intrusive_ad".
        val positiveCallback = View.OnClickListener { view -> onReportPositive(item, section, usageType, navigationFrom, view) }
        val negativeCallback = View.OnClickListener { view -> onReportNegative(item, section, usageType, navigationFrom, view) }

        SocialHelper.ModerationHelper.flagInappropriate(activity, section, item, reportType, showConfirmation,
                positiveCallback, negativeCallback)
    }

    internal fun showOffTopicDialog(activity: FlipboardActivity,
                                   item: FeedItem,
                                   section: Section,
                                   navigationFrom: String,
                                   topics: List<TopicLink>) {
        // The topics the user has chosen. The set is shared with each row's
        // ActionItemToggleHandler and read only when the footer is clicked.
        val topicsToMute = mutableSetOf<TopicLink>()
        ActionSheet.create(activity).apply {
            setTitle(R.string.how_is_this_off_topic)
            // dismissOnClick is false, so tapping a topic keeps the sheet open and several topics
            // can be chosen before confirming.
            topics.forEach { topic ->
                addItem(StringFormatter.format(activity.resources.getString(R.string.this_story_wrong_topic_format, topic.title)),
                        dismissOnClick = false,
                        onClicked = ActionItemToggleHandler(activity, topicsToMute, topic))
            }
            setFooterClickListener {
                // Object ID is a list of all the reported off topics
                val topicString = topicsToMute.map { it.title }
                        .joinToString(",")
                // Success is true only when at least one topic was chosen. Titles are joined with
                // commas as the target id, for example "Sports,Politics". An empty selection
                // yields "", which logShowLess leaves unset.
                logShowLess(item, section, topicsToMute.isNotEmpty(), "off_topic", topicString, navigationFrom)

                // One flag request is sent per chosen topic, carrying that topic's remote id and
                // the item's URL. The type is "reportGroupPost" in community feeds and "offtopic"
                // otherwise.
                topicsToMute.forEach { topic ->
                    val shareTargetType = if (section.isCommunityFeed) "reportGroupPost" else "offtopic"
                    FlipboardApp.getInstance()
                        .accountService
                        .client
                        .flagItemWithType(item.socialActivityId, topic.remoteId, item.sourceURL, shareTargetType)
                        .subscribeOnIoThread()
                        .subscribe(ObserverAdapter())
                }

                // OFF_TOPIC feedback is posted only when something was chosen, so subscribers show
                // the thank-you snackbar only then.
                if (topicsToMute.isNotEmpty()) {
                    FlipboardApp.getInstance()
                            .currentUser
                            .itemFeedbackBus
                            .post(UserSession.ItemFeedback(UserSession.FeedbackReason.OFF_TOPIC, item))
                }

                // The labeled receiver makes this dismiss the sheet built in the apply block,
                // after every request has been started.
                this@apply.dismiss()
            }
        }.show()
    }

    /**
     * Shows a sheet for marking an item as less interesting.
     */
    fun showLessLikeThis(
            activity: FlipboardActivity,
            feedItem: FeedItem,
            section: Section,
            reasonParts: CharSequence?,
            navFrom: String) {
        // The show-less tap is logged before deciding between the tuning page and the sheet, so it
        // is logged in both cases.
        val logEvent = UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_show_less, section, feedItem, null)
        logEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        logEvent.submit()

        // Use the tuning page for this item if available.
        if (section.isRootTopicBoard && FeedTuningExperiment.isEnabled()) {
            // For a root topic board with the experiment on, the tuning screen replaces the sheet.
            // The early return skips the sheet and its dismiss logging entirely.
            CustomFeedTuningPresenter.start(activity, feedItem, section, navFrom)
            return
        }

        ActionSheet.create(activity).apply {
            if (reasonParts != null) {
                setTitle(reasonParts)
            }

            // A topic feed in a topic locale gets the full panel, which installs its own footer.
            // Any other section gets only the domain or author mute row, with the footer set
            // below.
            if (FlipboardApp.getInstance().isTopicLocale && section.isTopicFeed) {
                buildLessLikeThisOptions(this, activity, feedItem, section, navFrom)
            } else {
                // These locals are captured by the row callback and the footer. The callback
                // overwrites both on every toggle; for example, toggling the domain row on sets
                // (true, false) and toggling it off sets (false, false).
                var isDomainChecked = false
                var isAuthorChecked = false
                addMuteDomainOption(activity, this, feedItem, false) { isDomain, isAuth ->
                    isDomainChecked = isDomain
                    isAuthorChecked = isAuth
                }
                // Nothing is muted until the footer is clicked. Dismissing the sheet without it
                // leaves both the domain and the author unmuted.
                setFooterClickListener {
                    if (isDomainChecked) {
                        logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
                        FlipboardApp.getInstance().currentUser.muteSourceDomain(feedItem.sourceDomain)
                    }

                    if (isAuthorChecked) {
                        muteAuthor(feedItem, section, navFrom)
                    }
                    this@apply.dismiss()
                }
            }
            // The dismiss listener logs an unsuccessful show_less each time it fires, on both
            // panel variants.
            setOnDismissListener { dialog -> onShowLessDismissed(feedItem, section, navFrom, dialog) }
        }.show()
    }

    /**
     * Builds the panel allowing users to select specific unfollow content from the item they do not find interesting
     */
    private fun buildLessLikeThisOptions(
            sheet: ActionSheet,
            activity: FlipboardActivity,
            item: FeedItem,
            section: Section,
            navigationFrom: String) {
        // The panel's shared state: selectedSubsections holds board subsections to remove,
        // topicsToMute holds second-button mutes, followedSections holds sections to unfollow, and
        // selectedTopics holds disinterest picks. The Ref holders let handler objects and lambdas
        // that run later write values the footer reads at click time.
        val selectedSubsections = mutableSetOf<FeedSectionLink>()
        val topicsToMute = mutableSetOf<FeedSectionLink>()
        val followedSections = mutableSetOf<Section>()
        val selectedTopics = mutableSetOf<FeedSectionLink>()
        val isMuteAuthor = Ref.BooleanRef()
        val isMuteDomain = Ref.BooleanRef()
        val boardVersion = Ref.IntRef()
        // -1 means no board version is known. The confirm step sends board removals only when this
        // differs from -1 and a board id is set.
        boardVersion.element = -1

        // The reason's section links are split. The first board link is used only to find the
        // board, and the remaining links are the ones displayed.
        val sectionLinks = item.reason?.sectionLinks
        val hasTopicLink = sectionLinks?.any { it.feedType == "topic" } ?: false
        var boardLink: FeedSectionLink? = null
        if (sectionLinks != null) {
            boardLink = sectionLinks.firstOrNull { it.feedType == "board" }
        }
        // For example, reason links [topic A, board B, topic C] give boardLink B, hasTopicLink
        // true and displayed links [A, C].
        val displayedSectionLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        val matchedBoardId = Ref.ObjectRef<String?>()

        // With a board link and at least one topic link, all of the user's boards are loaded.
        // doOnNext runs SubsectionRemovalHandler, which adds subsection and unfollow rows and sets
        // the version and id. doFinally then adds the related-topic and mute rows, so those rows
        // always come last. If the load fails, doOnNext is skipped and the version stays -1.
        if (boardLink != null && hasTopicLink) {
            sheet.setLoading(true)
            FlipboardApp.getInstance()
                    .accountService
                    .client
                    .getBoards()
                    .subscribeOnIoThread()
                    .observeOnMainThread()
                    .doOnNext(SubsectionRemovalHandler(sheet, boardVersion, matchedBoardId, displayedSectionLinks, boardLink,
                            activity, followedSections, selectedSubsections))
                    .unsubscribeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        onBoardsLoaded(sheet, activity, item, selectedTopics, topicsToMute, displayedSectionLinks,
                                boardVersion, matchedBoardId, isMuteDomain, isMuteAuthor)
                    }
                    .subscribe(ObserverAdapter())
        } else {
            val service = FlipboardApp.getInstance()
            // With board tuning on, only the current section's board is loaded by its id, and
            // SectionLoadCallback adds every row. doFinally here only clears the loading state, so
            // rows are added only when a response arrives.
            if (service.isBoardTuningEnabled) {
                sheet.setLoading(true)
                service.accountService
                        .client
                        .getBoardsByIds(section.boardId)
                        .subscribeOnIoThread()
                        .observeOnMainThread()
                        .doOnNext(SectionLoadCallback(sheet, matchedBoardId, section, boardVersion, displayedSectionLinks,
                                activity, item, selectedTopics, topicsToMute, followedSections, isMuteDomain, isMuteAuthor))
                        .unsubscribeOn(AndroidSchedulers.mainThread())
                        .doFinally { sheet.setLoading(false) }
                        .subscribe(ObserverAdapter())
            } else {
                // Without either condition, the rows are added at once, with no second mute toggle
                // because showAsCheckbox is false.
                addLessLikeThisOptions(displayedSectionLinks, activity, sheet, item, selectedTopics, topicsToMute,
                        followedSections, isMuteDomain, isMuteAuthor, false)
            }
        }

        // The footer is installed immediately but reads each Ref's element at click time, so it
        // picks up values set by callbacks that ran later. A click before a load finishes sees -1
        // and null.
        sheet.setFooterClickListener {
            onLessLikeThisConfirmed(matchedBoardId.element, boardVersion.element, selectedSubsections,
                    topicsToMute, followedSections, selectedTopics,
                    item, section, navigationFrom, isMuteDomain.element, isMuteAuthor.element, sheet, it)
        }
    }

    private fun addLessLikeThisOptions(sectionLinks: List<FeedSectionLink>,
                                       activity: FlipboardActivity,
                                       sheet: ActionSheet,
                                       item: FeedItem,
                                       selectedTopics: MutableSet<FeedSectionLink>,
                                       topicsToMute: MutableSet<FeedSectionLink>,
                                       followedSections: MutableSet<Section>,
                                       isMuteDomain: Ref.BooleanRef,
                                       isMuteAuthor: Ref.BooleanRef,
                                       showAsCheckbox: Boolean) {
        // Rows are added in this order: an unfollow row for each displayed link the user follows,
        // then related topics, then the domain or author mute row.
        for (link in sectionLinks) {
            addUnfollowOption(activity, sheet, followedSections, link)
        }
        addRelatedTopicOptions(activity, sheet, item, selectedTopics, topicsToMute, sectionLinks, showAsCheckbox)
        addMuteDomainOption(activity, sheet, item, false) { isDomain, isAuth ->
            isMuteDomain.element = isDomain
            isMuteAuthor.element = isAuth
        }
    }

    private fun onBoardsLoaded(sheet: ActionSheet,
                               activity: FlipboardActivity,
                               item: FeedItem,
                               selectedTopics: MutableSet<FeedSectionLink>,
                               topicsToMute: MutableSet<FeedSectionLink>,
                               displayedSectionLinks: List<FeedSectionLink>,
                               boardVersion: Ref.IntRef,
                               matchedBoardId: Ref.ObjectRef<String?>,
                               isMuteDomain: Ref.BooleanRef,
                               isMuteAuthor: Ref.BooleanRef) {
        // This runs from doFinally after a success or a failure. The topic mute toggle is enabled
        // only when SubsectionRemovalHandler matched a board and stored both its version and its
        // id.
        sheet.setLoading(false)
        addRelatedTopicOptions(activity,
                sheet,
                item,
                selectedTopics,
                topicsToMute,
                displayedSectionLinks,
                boardVersion.element != -1 && matchedBoardId.element != null)
        addMuteDomainOption(activity, sheet, item, false) { isDomain, isAuth ->
            isMuteDomain.element = isDomain
            isMuteAuthor.element = isAuth
        }
    }

    // Adds an option to unfollow the followed section matching this link, if any.
    private fun addUnfollowOption(activity: FlipboardActivity,
                                  sheet: ActionSheet,
                                  followedSections: MutableSet<Section>,
                                  link: FeedSectionLink) {
        // The link is matched by remote id against the user's home sections. Links the user
        // doesn't follow get no row. Titles of a likes feed are capitalized.
        val homeSections = FlipboardApp.getInstance().currentUser.sections
        val followedSection = homeSections.firstOrNull { it.remoteId == link.remoteid }
        if (followedSection != null) {
            var sectionTitle: CharSequence? = link.title
            if (followedSection.isLikesFeed) {
                sectionTitle = link.title?.capitalizeWords()
            }
            // The row starts with the unfollow label. Selecting it switches to the follow label
            // and adds the section to followedSections, and deselecting removes it again.
            sheet.addView(addOption(activity,
                    sheet,
                    sectionTitle!!,
                    R.string.unfollow_button,
                    R.string.social_button_follow,
                    onFirst = { isChecked -> if (isChecked) {
                                followedSections.add(followedSection)
                            } else {
                                followedSections.remove(followedSection)
                            } }))
        }
    }

    /**
     * Add related topics that are not already added
     */
    private fun addRelatedTopicOptions(activity: FlipboardActivity,
                                       sheet: ActionSheet,
                                       item: FeedItem,
                                       selectedTopics: MutableSet<FeedSectionLink>,
                                       topicsToMute: MutableSet<FeedSectionLink>,
                                       displayedSectionLinks: List<FeedSectionLink>,
                                       showAsCheckbox: Boolean) {
        // Related topics whose remote id equals a displayed link's remote id are skipped, so no
        // topic is offered twice. For the rest, the first button toggles membership in
        // selectedTopics (disinterest), and the second button, when visible, toggles membership in
        // topicsToMute.
        val additionalLinks = item.relatedTopics.filter { topic -> displayedSectionLinks.none { it.remoteid == topic.remoteid}}
        additionalLinks.forEach {
            sheet.addView(addOption(activity,
                    sheet,
                    it.title.orEmpty().capitalizeWords(),
                    R.string.tune_show_less,
                    R.string.undo_button,
                    showAsCheckbox,
                    onFirst = { isChecked ->
                        if (isChecked) {
                            selectedTopics.add(it)
                        } else {
                            selectedTopics.remove(it)
                        }
                    },
                    onSecond = { isChecked ->
                        if (isChecked) {
                            topicsToMute.add(it)
                        } else {
                            topicsToMute.remove(it)
                        }
                    }))
        }
    }

    private fun addMuteDomainOption(activity: FlipboardActivity,
                                    sheet: ActionSheet,
                                    item: FeedItem,
                                    showAsCheckbox: Boolean,
                                    onClicked: (isChecked: Boolean, isMuteAuthor: Boolean) -> Unit) {
        // Offer to mute the domain when the item allows it, otherwise the author.
        if (item.canMute) {
            // When the item allows muting, only the domain is offered. Otherwise an author row is
            // tried, and no row is added if neither applies.
            val muteDomainText = StringFormatter.format(activity.getString(
                    R.string.less_like_this_mute_domain, item.sourceDomain))
            // With showAsCheckbox true the row is a one-shot action item. With false it is a
            // toggle row that reports each new checked state through onFirst.
            if (showAsCheckbox) {
                sheet.addItem(muteDomainText, icon = AndroidUtils.getDrawableById(activity, R.drawable.ic_mute)) {
                    onClicked.invoke(true, false)
                }
            } else {
                sheet.addView(addOption(activity,
                        sheet,
                        muteDomainText,
                        R.string.hide_confirm_button,
                        R.string.unmute,
                        onFirst = { isChecked -> onClicked.invoke(isChecked, false) }))
            }
        } else {
            // The author comes from the item's own fields first and falls back to its
            // authorSectionLink. Either source needs a display name, a service, and a username or
            // user id; otherwise no author row is added.
            var authorName: String? = item.authorDisplayName
            var hasValidAuthor = authorName != null && item.service != null &&
                    (item.authorUsername != null || item.userid != null)

            if (!hasValidAuthor) {
                val authorLink = item.authorSectionLink
                authorName = authorLink?.authorDisplayName
                hasValidAuthor = authorLink != null && authorName != null && authorLink.service != null &&
                        (authorLink.authorUsername != null || authorLink.userID != null)
            }

            if (hasValidAuthor) {
                val muteAuthorText = activity.getString(R.string.less_like_this_mute_domain,authorName)
                if (showAsCheckbox) {
                    sheet.addItem(muteAuthorText, icon = AndroidUtils.getDrawableById(activity, R.drawable.ic_mute)) {
                        onClicked.invoke(false, true)
                    }
                } else {
                    sheet.addView(addOption(activity,
                            sheet,
                            muteAuthorText,
                            R.string.hide_confirm_button,
                            R.string.unmute,
                            onFirst = { isChecked -> onClicked.invoke(false, isChecked) }))
                }
            }
        }
    }

    // Support method for creating the individual options for each topic. The option name and actions can be
    // specified while all other aspects are static. The secondary mute toggle is only shown when showAsCheckbox
    // is set and board tuning is enabled.
    internal fun addOption(
            activity: FlipboardActivity,
            sheet: ActionSheet,
            topicName: CharSequence,
            actionText: Int,
            secondaryActionText: Int,
            showAsCheckbox: Boolean = false,
            onFirst: (isChecked: Boolean) -> Unit,
            onSecond: ((isChecked: Boolean) -> Unit)? = null): View {

        // Add the topic name with the various action buttons matching the expected configuration
        val topicLayout = sheet.inflateLayout(R.layout.item_action_topic_disinterest_submenu_list_item)
        // Every row inflates the same layout. Only the name, the two label resources and the
        // callbacks vary per call.
        val topicNameView = topicLayout.findViewById<TextView>(R.id.topic_name)
        topicNameView.text = topicName
        val muteDomainButton = topicLayout.findViewById<TextView>(R.id.item_action_topic_disinterest_topic_mute)
        // The second (mute) button is shown only when board tuning is enabled and showAsCheckbox
        // is set. Otherwise it is GONE, so onSecond is never invoked.
        if (FlipboardApp.getInstance().isBoardTuningEnabled && showAsCheckbox) {
            muteDomainButton.setOnClickListener {
                onMuteToggled(muteDomainButton, activity, onSecond, it)
            }
            muteDomainButton.visibility = View.VISIBLE
        } else {
            muteDomainButton.visibility = View.GONE
        }
        val topicSelectButton = topicLayout.findViewById<TextView>(R.id.topic_select)
        topicSelectButton.setText(actionText)
        // actionText is shown while the row is unselected. onTopicActionClicked receives
        // secondaryActionText as its selected label, so the first tap switches the button to that
        // text.
        topicSelectButton.setOnClickListener {
            onTopicActionClicked(topicLayout, topicNameView, activity, topicSelectButton, secondaryActionText, actionText, onFirst, it)
        }
        return topicLayout
    }

    // Toggle the selected state and resets the text based on the action executed. Callback for the action defined when created
    private fun onMuteToggled(muteDomainButton: TextView, activity: FlipboardActivity, onClicked: ((isChecked: Boolean) -> Unit)?, it: View) {
        // The button's own selected state tracks the mute: the label reads unmute while selected
        // and shows the confirm-hide label otherwise. onClicked may be null, in which case only
        // the visuals change.
        muteDomainButton.isSelected = !muteDomainButton.isSelected
        muteDomainButton.text = activity.getString(if (muteDomainButton.isSelected) R.string.unmute else R.string.hide_confirm_button)
        onClicked?.invoke(muteDomainButton.isSelected)
    }

    // Toggle the selected state with styling dependent upon the state. Callback for the action defined when created
    private fun onTopicActionClicked(topicLayout: View,
                                     topicNameTextView: TextView,
                                     activity: FlipboardActivity,
                                     button: TextView,
                                     selectedText: Int,
                                     unselectedText: Int,
                                     onClicked: (isChecked: Boolean) -> Unit,
                                     view: View) {
        // Selection is stored on the whole row layout. When selected, the name turns brand red and
        // the button shows selectedText; when not, the name uses the theme's primary text color.
        // The callback receives the new state, for example true after the first tap.
        topicLayout.isSelected = !topicLayout.isSelected
        val isVisiblyChecked = topicLayout.isSelected
        topicNameTextView.setTextColor(if (isVisiblyChecked) {
            AndroidUtils.getColorById(activity, R.color.brand_red)
        } else {
            AndroidUtils.resolveThemeColor(activity, R.attr.textPrimary)
        })
        val textId = if (isVisiblyChecked) selectedText else unselectedText
        button.text = activity.resources.getString(textId)
        onClicked.invoke(isVisiblyChecked)
    }

    private fun onLessLikeThisConfirmed(
            matchedBoardId: String?,
            boardVersion: Int,
            matchedSubsections: Set<FeedSectionLink>,
            mutedTopics: Set<FeedSectionLink>,
            follows: Set<Section>,
            selectedTopics: Set<FeedSectionLink>,
            item: FeedItem,
            section: Section,
            navigationFrom: String?,
            isDomainChecked: Boolean,
            isAuthorChecked: Boolean,
            sheet: ActionSheet,
            view: View) {
        val boardId = matchedBoardId
        // Board removal needs a known version and board id, and at least one subsection or muted
        // topic. Their remote ids are sent together with the version.
        if (boardVersion != -1 && boardId != null) {
            val subsections = matchedSubsections.map { it.remoteid }
            val mutes = mutedTopics.map { it.remoteid }
            if (subsections.isNotEmpty() || mutes.isNotEmpty()) {
                FlipboardApp.getInstance()
                        .accountService
                        .client
                        .removeBoardSections(boardId, subsections, mutes, boardVersion)
                        .subscribeOnIoThread()
                        .subscribe(ObserverAdapter())
            }
        }

        // Unfollow the section(s) if checked.
        follows.forEach { selection ->
            FlipboardApp.getInstance().currentUser.unfollowSectionSimple(
                    selection, true, navigationFrom, selection.adMetrics?.unfollow, null)
        }

        // Mark topics as disinterested if any are checked
        selectedTopics.forEach { topic ->
            FlipboardApp.getInstance()
                    .accountService
                    .client
                    .negativePreferences("topic",
                            topic.remoteid,
                            section.remoteId,
                            System.currentTimeMillis(),
                            false)
                    .subscribeOnIoThread()
                    .subscribe(ObserverAdapter())
        }
        // With no selected topics this is an empty string, so not_interesting is logged as
        // unsuccessful and without a target id.
        val objectId = selectedTopics.joinToString(",")
        logShowLess(item, section, selectedTopics.isNotEmpty(), "not_interesting", objectId, navigationFrom)

        // Mute the domain if selected.
        if (isDomainChecked) {
            logShowLess(item, section, true, "mute_domain", null, navigationFrom)
            FlipboardApp.getInstance().currentUser.muteSourceDomain(item.sourceDomain)
        }

        // Mute the author if selected.
        if (isAuthorChecked) {
            muteAuthor(item, section, navigationFrom)
        }

        // Mark the item itself as not interested
        FlipboardApp.getInstance()
                .accountService
                .client
                .negativePreferences("url",
                        item.sourceURL,
                        section.remoteId,
                        System.currentTimeMillis(),
                        false)
                .subscribeOn(Schedulers.io())
                .subscribe(ObserverAdapter())

        // Add to disinterest bus
        FlipboardApp.getInstance()
                .currentUser
                .itemFeedbackBus
                .post(UserSession.ItemFeedback(UserSession.FeedbackReason.DISINTEREST, item))
        // The item's URL negative preference and the DISINTEREST feedback are sent on every
        // confirm, even when no box was ticked. The sheet is dismissed after each request has been
        // subscribed.
        sheet.dismiss()
    }

    private fun muteAuthor(item: FeedItem, section: Section, navigationFrom: String?) {
        // A link is built from the item's own fields when it has a service and a username or user
        // id; otherwise the item's authorSectionLink is used. If that is null too, nothing is
        // muted and nothing is logged.
        val link = if (item.service != null && (item.authorUsername != null || item.userid != null)) {
            FeedSectionLink().apply {
                userID = item.userid
                username = item.authorUsername
                title = item.authorDisplayName
                service = item.service
            }
        } else {
            item.authorSectionLink
        }
        link?.let {
            val service = FlipboardApp.getInstance()
            service.currentUser.muteFeedAuthor(it)
            with(service.currentUser) {
                // After muting, if the link has a user id and the user holds a section for that
                // author that is a followed author, that section is also unfollowed.
                link.userID?.let { userId ->
                    findSectionById(Section.buildUserRemoteId(userId, it.service))?.let { authorSection ->
                        if (authorSection.isFollowedAuthor) {
                            unfollowSectionSimple(authorSection, true, navigationFrom, null, null)
                        }
                    }
                }
            }
            logShowLess(item, section, true, "mute_profile", null, navigationFrom)
        }
    }

    private fun onReportDismissed(item: FeedItem, section: Section, navigationFrom: String, dialog: DialogInterface) {
        // Dismissing the report sheet counts as an unsuccessful report with no method.
        logReport(item, section, false, null, navigationFrom)
    }

    private fun onInfringementDismissed(item: FeedItem, section: Section, navigationFrom: String, dialog: DialogInterface) {
        logReport(item, section, false, null, navigationFrom)
    }

    private fun onReportNegative(item: FeedItem, section: Section, method: String, navigationFrom: String, dialog: View?) {
        logReport(item, section, false, method, navigationFrom)
    }

    private fun onReportPositive(item: FeedItem, section: Section, method: String, navigationFrom: String, dialog: View?) {
        logReport(item, section, true, method, navigationFrom)
    }

    /**
     * Shared by every report outcome. Success is written as 1 or 0, and the method, or null on
     * dismissal, goes into target_id.
     */
    private fun logReport(item: FeedItem, section: Section, isSuccessful: Boolean,
                          method: String?, navigationFrom: String?) {
        val usageEvent = UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item,
                UsageEvent.EventAction.report, section, item, null)
        usageEvent.set(UsageEvent.CommonEventData.success, if (isSuccessful) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navigationFrom)
        usageEvent.set(UsageEvent.CommonEventData.target_id, method)
        usageEvent.submit()
    }

    private fun onShowLessDismissed(item: FeedItem, section: Section, navigationFrom: String, dialog: DialogInterface) {
        logShowLess(item, section, false, "show_less", null, navigationFrom)
    }

    /**
     * Also used outside this object. The method names the flow, such as "mute_domain" or
     * "off_topic".
     */
    fun logShowLess(feedItem: FeedItem, section: Section, isSuccessful: Boolean, method: String, objectId: String?, navigationFrom: String?) {
        val usageEvent = UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item,
                UsageEvent.EventAction.show_less, section, feedItem, null)
        usageEvent.set(UsageEvent.CommonEventData.success, if (isSuccessful) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.method, method)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navigationFrom)
        // The target id is set only for a non-empty string. For example, null and "" both leave it
        // unset, while "Tech" sets it.
        objectId?.let {
            if (it.isNotEmpty()) {
                usageEvent.set(UsageEvent.CommonEventData.target_id, it)
            }
        }
        usageEvent.submit()
    }

    /**
     * Show the reason the item was recommended.
     */
    fun buildReasonText(
            activity: FlipboardActivity,
            item: FeedItem,
            section: Section,
            navFrom: String
    ): CharSequence? {
        // Don't show a reason for these sections or for flint ads.
        if (section.isNotLocalFeed || item.flintAd != null) {
            // No reason text is built for non-local feeds or items with a flint ad.
            return null
        }

        // Use the item reason, or default to the section reason if not provided.
        val reason = item.reason ?: section.tocItem?.reason

        // Even when a reason exists, a null text yields null. Section links that don't convert to
        // valid links are dropped, the rest are tinted with the primary text color, and tapping
        // one opens that section with navFrom as its origin.
        return if (reason != null) {
            val note = reason.text ?: return null
            val linkColor = AndroidUtils.resolveThemeColor(activity, R.attr.textPrimary)
            return note.linkifySectionLinks(
                    sectionLinks = reason.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                    color = linkColor,
                    includeAllSectionLinks = true,
                    onClick = { link ->
                        SectionActionDispatcher.openSectionLink(activity, link, navFrom)
                    }
            )
        } else {
            null
        }
    }

    internal class CopyrightReportAction constructor(private val item: FeedItem, private val section: Section, private val referrer: String, private val activity: FlipboardActivity) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            reportCopyright(holder)
        }

        fun reportCopyright(holder: ActionListItemViewHolder) {
            logReport(item, section, true, "infringe_copyright", referrer)
            IntentLauncher.openUrl(activity, activity.getString(R.string.legal_web_page_copyright), ConfigHolder.get().copyrightUrl, referrer)
        }
    }

    /**
     * Logs a confirmed report with method "infringe_ip", then opens the trademark URL from the
     * config under the legal page title.
     */
    internal class TrademarkReportAction constructor(private val item: FeedItem, private val section: Section, private val referrer: String, private val activity: FlipboardActivity) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            reportTrademark(holder)
        }

        fun reportTrademark(holder: ActionListItemViewHolder) {
            logReport(item, section, true, "infringe_ip", referrer)
            IntentLauncher.openUrl(activity, activity.getString(R.string.legal_web_page_trademark),
                    ConfigHolder.get().trademarkUrl, referrer)
        }
    }

    /**
     * Flags the item as "paywall", using the item's sectionIdToReportWhenFlagged and falling back
     * to the current section's remote id. It then logs a successful paywall show_less and posts
     * REPORT_PAYWALL, which FeedbackResultHandler turns into a thank-you snackbar.
     */
    internal class FlagPaywallAction constructor(private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            flagPaywall(holder)
        }

        fun flagPaywall(holder: ActionListItemViewHolder) {
            val app = FlipboardApp.getInstance()
            val api = app.accountService.client
            api.flagItemWithType(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.remoteId, item.sourceURL, "paywall").subscribeOnIoThread().subscribe(DisposableObserver<FlipboardBaseResponse>())
            logShowLess(item, section, true, "paywall", null, referrer)
            app.currentUser.itemFeedbackBus.post(UserSession.ItemFeedback(UserSession.FeedbackReason.REPORT_PAYWALL, item))
        }
    }

    /**
     * Generic so it can consume the bus values directly. accept casts each value to ItemFeedback,
     * so any other type throws a ClassCastException.
     */
    internal class FeedbackResultHandler<T : Any> constructor(private val view: View, private val activity: FlipboardActivity, private val userSession: UserSession) : Consumer<T> {
        override fun accept(value: T) {
            onFeedbackResult(value as UserSession.ItemFeedback)
        }

        fun onFeedbackResult(feedback: UserSession.ItemFeedback) {
            // Reasons without a branch, including UNMUTED_SOURCE, are ignored by the else branch.
            when (feedback.reason) {

                UserSession.FeedbackReason.DISINTEREST,
                UserSession.FeedbackReason.OFF_TOPIC,
                UserSession.FeedbackReason.REPORT_PAYWALL -> SnackbarHelper.show(view, activity, R.string.thank_you_feedback, null)

                UserSession.FeedbackReason.FLAGGED_ITEM -> SnackbarHelper.show(view, activity, R.string.hidden_item_text_marked_inappropriate, null)

                // A muted source gets a dialog instead of a snackbar. Both its title and subtitle
                // are formatted with the source domain.
                UserSession.FeedbackReason.MUTED_ITEM -> {
                    val title = StringFormatter.format(activity.getString(R.string.source_muted_title_format), feedback.item.sourceDomain)
                    val subtitle = StringFormatter.format(activity.getString(R.string.source_muted_subtitle_format), feedback.item.sourceDomain)
                    // Offers an undo that unmutes the source again
                    DialogBuilder.create(activity, title, subtitle).apply {
                        setHint(R.string.hint_flip_directions_dismiss)
                        setPositiveButton(R.string.undo_button, UnmuteSourceAction(userSession, feedback))
                    }.show()
                }

                else -> Unit
            }
        }
    }

    /**
     * Copies its two booleans into the flagged and muted refs each time it is invoked.
     */
    internal class ItemFlagsCallback constructor(private val flagged: Ref.BooleanRef, private val muted: Ref.BooleanRef) : (Boolean, Boolean) -> Unit {
        override fun invoke(publicGroups: Boolean, showMute: Boolean) {
            setFlags(publicGroups, showMute)
        }

        fun setFlags(publicGroups: Boolean, showMute: Boolean) {
            flagged.element = publicGroups
            muted.element = showMute
        }
    }

    /**
     * Adds the link to selectedLinks when checked and removes it when unchecked. It is passed as
     * onFirst for the subsection removal rows.
     */
    internal class SubsectionToggleCallback constructor(private val selectedLinks: MutableSet<FeedSectionLink>, private val link: FeedSectionLink) : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            setSubsectionSelected(isChecked)
        }

        fun setSubsectionSelected(isChecked: Boolean) {
            if (isChecked) {
                selectedLinks.add(link)
            } else {
                selectedLinks.remove(link)
            }
        }
    }

    /**
     * Sends report type "objectionable" and logs method "objectionable", with the default
     * confirmation step.
     */
    internal class ObjectionableReportAction constructor(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            reportObjectionable(holder)
        }

        fun reportObjectionable(holder: ActionListItemViewHolder) {
            reportItemMenu(activity, item, section, referrer, "objectionable", "objectionable")

        }
    }

    /**
     * Same behavior as ItemFlagsCallback: the two booleans are copied straight into the refs.
     */
    internal class SectionFlagsCallback constructor(private val flagged: Ref.BooleanRef, private val muted: Ref.BooleanRef) : (Boolean, Boolean) -> Unit {
        override fun invoke(publicGroups: Boolean, showMute: Boolean) {
            setFlags(publicGroups, showMute)
        }

        fun setFlags(publicGroups: Boolean, showMute: Boolean) {
            flagged.element = publicGroups
            muted.element = showMute
        }
    }

    /**
     * Handles the all-boards response in the first path of the less-like-this panel. It looks for
     * the board matching the reason's board link, records its version and id, and adds a removal
     * row for each displayed link that is one of that board's subsections.
     */
    internal class SubsectionRemovalHandler<T : Any> constructor(private val actionSheet: ActionSheet, private val versionRef: Ref.IntRef, private val boardIdRef: Ref.ObjectRef<String?>, private val links: List<FeedSectionLink>, private val link: FeedSectionLink, private val activity: FlipboardActivity, private val sections: MutableSet<Section>, private val selectedLinks: MutableSet<FeedSectionLink>) : Consumer<T> {
        override fun accept(value: T) {
            onBoardsLoaded(value as BoardsResponse)
        }

        fun onBoardsLoaded(boardsResponse: BoardsResponse) {
            actionSheet.setLoading(false)
            // Only boards with both a board id and a remote id can match the link
            boardsResponse.results.filter { it.boardId?.isNotEmpty() ?: false && it.remoteid.isNotEmpty() }.firstOrNull { it.remoteid == link.remoteid }?.let { section ->
                versionRef.element = section.version
                boardIdRef.element = section.boardId
                // For each displayed link, a link that is a subsection of the matched board gets a
                // removal row (remove label, undo label once selected). Any other link gets an
                // unfollow row if the user follows it. If no board matches, no rows are added here
                // and the refs stay at -1 and null.
                links.forEach { link ->
                    if (section.subsections.any { it.remoteid == link.remoteid }) {
                        val title = link.title
                        // The title is passed through formatHashPrefix before being shown, unlike
                        // the plain titles in the topic rows.
                        actionSheet.addView(addOption(activity, actionSheet, title.formatHashPrefix(), R.string.remove_button, R.string.undo_button, onFirst = SubsectionToggleCallback(selectedLinks, link)))
                    } else {
                        addUnfollowOption(activity, actionSheet, sections, link)
                    }
                }
            }
        }
    }

    internal class NsfwReportAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            reportNsfw(holder)
        }

        fun reportNsfw(holder: ActionListItemViewHolder) {
            // Sends report type "nsfw" and logs method "nsfw", with the default confirmation step.
            reportItemMenu(activity, item, section, referrer, "nsfw", "nsfw")
        }
    }

    internal class OffensiveReportAction constructor(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            reportOffensive(holder)
        }

        fun reportOffensive(holder: ActionListItemViewHolder) {
            // Sends report type "offensive" and logs method "offensive", with the default
            // confirmation step.
            reportItemMenu(activity, item, section, referrer, "offensive", "offensive")
        }
    }

    internal class IntrusiveAdReportAction constructor(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            reportIntrusiveAd(holder)
        }

        fun reportIntrusiveAd(holder: ActionListItemViewHolder) {
            // Passes false for showConfirmation. The server type "intrusiveads" differs from the
            // logged method "intrusive_ad".
            reportItemMenu(activity, item, section, referrer, "intrusiveads", "intrusive_ad", false)
        }
    }

    internal class UnmuteSourceAction constructor(private val userSession: UserSession, private val feedback: UserSession.ItemFeedback) : () -> Unit {
        /**
         * Undo action for the muted-source dialog. It unmutes only the item's domain and posts
         * UNMUTED_SOURCE on the same bus.
         */
        override fun invoke() {
            userSession.unmuteSourceDomains(listOf(feedback.item.sourceDomain))
            userSession.itemFeedbackBus.post(UserSession.ItemFeedback(UserSession.FeedbackReason.UNMUTED_SOURCE, feedback.item))
        }
    }

    /**
     * Adds the section to sections when checked and removes it when unchecked.
     */
    internal class SectionToggleCallback constructor(private val sections: MutableSet<Section>, private val section: Section) : (Boolean) -> Unit {
        override fun invoke(isChecked: Boolean) {
            setSectionSelected(isChecked)
        }

        fun setSectionSelected(isChecked: Boolean) {
            if (isChecked) {
                sections.add(section)
            } else {
                sections.remove(section)
            }
        }
    }

    internal class ReportItemAction(private val activity: FlipboardActivity, private val item: FeedItem, private val section: Section, private val referrer: String) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            reportItem(holder)
        }

        fun reportItem(holder: ActionListItemViewHolder) {
            // Opens the infringement sub-sheet with the stored item, section and referrer.
            showInfringementDialog(activity, item, section, referrer)
        }
    }

    internal class SectionLoadCallback<T : Any> constructor(private val actionSheet: ActionSheet, private val boardIdRef: Ref.ObjectRef<String?>, private val section: Section, private val versionRef: Ref.IntRef, private val links: List<FeedSectionLink>, private val activity: FlipboardActivity, private val item: FeedItem, private val selectedLinks: MutableSet<FeedSectionLink>, private val unselectedLinks: MutableSet<FeedSectionLink>, private val sections: MutableSet<Section>, private val flagged: Ref.BooleanRef, private val muted: Ref.BooleanRef) : Consumer<T> {
        override fun accept(value: T) {
            onSectionLoaded(value as BoardsResponse)
        }

        /**
         * Unlike SubsectionRemovalHandler, the board id here comes from the section itself, and
         * only the version comes from the response. For example, empty results set the version to
         * -1, so the topic rows lose their mute toggle and confirming skips the board removal.
         */
        fun onSectionLoaded(response: BoardsResponse) {
            actionSheet.setLoading(false)
            val tocSection = response.results.firstOrNull()
            boardIdRef.element = section.boardId
            versionRef.element = tocSection?.version ?: -1
            addLessLikeThisOptions(links, activity, actionSheet, item, selectedLinks, unselectedLinks, sections, flagged, muted, versionRef.element != -1 && boardIdRef.element != null)
        }
    }

    internal class SectionLinkOpenAction constructor(private val activity: FlipboardActivity, private val referrer: String?) : (ValidSectionLink) -> Unit {
        override fun invoke(link: ValidSectionLink) {
            openSectionLink(link)
        }

        fun openSectionLink(link: ValidSectionLink) {
            // A null referrer falls back to "layout_overflow" when the link is launched.
            LinkRouter.fromSectionLink(link).launch(activity, referrer ?: "layout_overflow")
        }
    }

    internal class ToggleDialogAction constructor(private val onConfirmed: (Boolean, Boolean) -> Unit) : (ActionListItemViewHolder) -> Unit {
        override fun invoke(holder: ActionListItemViewHolder) {
            onDialogConfirmed(holder)
        }

        fun onDialogConfirmed(holder: ActionListItemViewHolder) {
            // Always reports (true, false) to the confirmation callback, whatever the holder.
            onConfirmed.invoke(true, false)
        }
    }
}

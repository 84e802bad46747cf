/*
 * Renders the cover card of a magazine section inside a feed: background image, title, bylines,
 * contributor face pile, metric bar, core action bar, and buttons for follow, create flip,
 * overflow, invite, accept invite and bell subscription. The host calls bind with a section and an
 * optional cover item, or bindInvite for a pending invite; both store the section in a field that
 * click handlers, setBellEnabled and the coroutine helpers read later. Attaching to a window
 * starts the contributor and commentary listeners, which feed setContributors and
 * updateCoreActionStates; detaching removes the commentary observer. For subscriptions, a
 * collector keeps the bell icon in step with SubscriptionManager, and a click flips the bell at
 * once, then a coroutine confirms or reverts it.
 */
package app.selredex

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.ads2.IntentLauncher
import app.ads2.activity
import app.compose.singletons.ItemFlipPresenter
import app.usage.UsageEventFactory
import app.util.AgentInfoHolder
import app.util.nullIfEmpty
import app.util2.AndroidUtils
import ads.MagazineActions
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.ActionType
import flipboard.gui.section.CommentOptions.ItemCommentOptions
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.GroupMagazineHelper
import flipboard.gui.section.ItemViewParams.ItemViewItemParams
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest.SectionTarget
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SectionTextHelper
import flipboard.gui.section.SheetOptions.SectionSheetOptions
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.invalidInvite
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import invite.InviteRepository
import kotlinx.coroutines.launch
import rx.DisposableObserver
import rx.bindTo
import app.settings.FeatureSettingsFragment
import dagger.hilt.android.EntryPointAccessors
import app.ads2.contextOf
import flipboard.model.TocSection
import flipboard.service.Account
import flipboard.util.SocialHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import io.reactivex.rxjava3.core.ObservableSource
import util.Optional2
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import subscriptions.SubscriptionManager
import selredex.SectionContributor

class SelreDexView(context: Context) : ConstraintLayout(context), FeedItemView {

    private val backgroundImageView: FLMediaView by bindView(R.id.section_cover_background_image)
    private val titleTextView: TextView by bindView(R.id.section_cover_title)
    private val subtitleTextView: TextView by bindView(R.id.section_cover_subtitle)
    private val authorTextView: TextView by bindView(R.id.section_cover_author)
    private val contributorAvatars: OverlappingFacePileView by bindView(R.id.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(R.id.section_cover_invite_contributors)
    private val actionButtonOverflow: View by bindView(R.id.section_cover_overflow)
    private val actionButtonCreateFlip: View by bindView(R.id.section_cover_action_create_flip)
    private val actionButtonFollow: FollowButton by bindView(R.id.section_cover_action_follow)
    private val actionButtonSubscribe: ImageView by bindView(R.id.section_cover_action_subscribe)
    private val coreActionsBar: CoreActionsBar by bindView(R.id.section_cover_core_actions)
    private val infoTextView: TextView by bindView(R.id.section_cover_info)
    private val metricBar: MetricBar by bindView(R.id.section_cover_metric_bar)
    private val backButton: View by bindView(R.id.section_cover_back)
    private val privacyIcon: View by bindView(R.id.section_cover_privacy_icon)
    internal val acceptInviteButton: View by bindView(R.id.section_cover_action_accept_invite)

    /**
     * The cover item chosen by bind, either the passed item or the section's own cover item;
     * onAttachedToWindow and getItem read it, and the contributor listener starts only while it is
     * non-null.
     */
    internal var feedItem: FeedItem? = null
    /**
     * Set by bind and bindInvite; later reads go through this field, so a rebind changes which
     * section the listeners and setBellEnabled affect.
     */
    internal var section: Section? = null
    /**
     * Size of the last contributor list passed to setContributors; openContributorProfile uses it
     * to choose between opening the magazine and opening a single profile.
     */
    private var contributorCount: Int = 0
    /**
     * Job of the running subscription-state collector, kept so bindSubscriptionState can cancel it
     * before launching a new one.
     */
    private var subscriptionJob: Job? = null

    /**
     * Looked up from the application context through EntryPointAccessors, so this view can get a
     * SubscriptionManager without constructor injection.
     */
    interface SubscriptionProvider {
        fun provideSubscription(): SubscriptionManager
    }

    /**
     * Reports the result of a bell toggle; unsubscribed is the bell state before the click, so a
     * failure restores it, e.g. bell on, click turns it off, request fails, setBellEnabled(true)
     * turns it back on.
     */
    internal fun showSubscribeResult(success: Boolean, unsubscribed: Boolean) {
        if (success) {
            val message: String = if (unsubscribed) {
                resources.getString(R.string.magazine_unsubscribe_success)
            } else {
                resources.getString(R.string.magazine_subscribe_success)
            }

            // A success needs an explicit OK; the dialog has no action beyond closing.
            MaterialAlertDialogBuilder(context)
                    .setMessage(message)
                    .setPositiveButton(resources.getString(R.string.ok_button), null)
                    .show()
        } else {
            setBellEnabled(unsubscribed)
            AndroidUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
        }
    }

    /**
     * Cancelling the previous job first stops collectors from piling up when bind runs more than
     * once on the same view.
     */
    private fun bindSubscriptionState() {
        val subscription = EntryPointAccessors
                .fromApplication(activity.applicationContext, SubscriptionProvider::class.java)
                .provideSubscription()

        subscriptionJob?.cancel()
        // The coroutine is tied to the activity's lifecycle scope, not to this view, so it is
        // cancelled when that lifecycle ends.
        subscriptionJob = activity.lifecycleScope.launch(block = SubscribeStatusListener(subscription))
    }

    init {
        // Inflation must come before any bound view is touched, because each bindView property
        // resolves its id inside this layout.
        inflate(context, R.layout.section_cover, this)

        inviteButton.setOnClickListener { shareSection() }

        metricBar.unselectedTextColor = AndroidUtils.getColorById(context, R.color.white)

        backButton.setOnClickListener {
            activity.goBack()
        }

        // The cover draws over a background image, so the action bar keeps a dark background in
        // every theme.
        coreActionsBar.backgroundAlwaysDark = true

        contributorAvatars.avatarSize =
                resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * Shares the section as a contributor invite; it needs the section, the signed-in flipboard
     * account and a title, and shows a generic error toast if any is missing.
     */
    private fun shareSection() {
        val section = this.section
        val activity = context as FlipboardActivity
        val user = FlipboardManager.instance.currentUser.getAccount("flipboard")
        val title = section?.title
        if (section == null || user == null || title == null) {
            AndroidUtils.showShortToastRes(activity, R.string.share_error_generic)
            return
        }

        // Chain: find the matching smart magazine, shorten the section URL (with that magazine's
        // root topic id when one is found), then send the invite with the shortened URL and title.
        val single = MagazineActions.fetchMatchedSmartMagazine(section.remoteId)
                .flatMap(SectionTopicMapper(activity, section))
                .doOnNext(CoverShareReporter(activity, user, title, section))

        // bindTo ties the stream to this view; the empty DisposableObserver only starts it, since
        // the work happens in doOnNext.
        single.bindTo(this).subscribe(DisposableObserver())
    }

    /**
     * With two or more contributors it opens the magazine itself, but only if the contributor list
     * is non-empty; with zero or one it opens the profile link from the section meta, and does
     * nothing when that link is null.
     */
    private fun openContributorProfile(section: Section) {
        if (contributorCount > 1) {
            if (section.contributors?.nullIfEmpty() != null) {
                IntentLauncher.openSection(context, section.remoteId, "magazine_cover")
            }
        } else {
            val link = section.meta.profileSectionLink
            if (link != null) {
                SectionLauncher.fromFeedLinkWithReferrer(link).startActivity(context, "magazine_cover")
            }
        }
    }

    /**
     * Picks the invite's image first, then an image item found among the section's items, then the
     * default magazine image URL from config, so the background is never left without a request.
     */
    private fun loadBackgroundImage(view: FLMediaView, image: Image?, section: Section) {
        if (image != null) {
            ImageLoader.with(view.context).load(image).into(view)
        } else {

            val imageItem = SectionTextHelper.findImageItem(section.items, 10)

            if (imageItem != null) {
                ImageLoader.with(view.context).load(imageItem.availableImage).into(view)
            } else {
                ImageLoader.with(view.context).loadUrl(ConfigHolder.getConfig().defaultMagazineImageURLString).into(view)
            }
        }
    }

    /**
     * Shows an invite preview: the privacy icon is forced on, follow, avatars, invite, metrics and
     * info are removed, and overflow is made invisible so it still takes its space.
     */
    fun bindInvite(section: Section, invite: Invite) {
        this.section = section
        loadBackgroundImage(findViewById(R.id.section_cover_background_image), invite.image, section)
        findViewById<View>(R.id.section_cover_privacy_icon).visibility = View.VISIBLE
        // Null invite fields become empty strings so stale text from an earlier bind is cleared.
        findViewById<TextView>(R.id.section_cover_title).text = invite.title ?: ""
        findViewById<TextView>(R.id.section_cover_subtitle).text = invite.description ?: ""
        findViewById<TextView>(R.id.section_cover_author).text = invite.authorDisplayName ?: ""
        findViewById<View>(R.id.section_cover_action_follow).visibility = View.GONE
        findViewById<View>(R.id.section_cover_overflow).visibility = View.INVISIBLE
        findViewById<View>(R.id.section_cover_contributor_avatars).visibility = View.GONE
        findViewById<View>(R.id.section_cover_invite_contributors).visibility = GONE
        findViewById<View>(R.id.section_cover_metric_bar).visibility = GONE
        findViewById<View>(R.id.section_cover_info).visibility = View.GONE
        // Uses the section's own remote id, unlike bind, which passes the feed item's section id.
        bindInviteActions(section.remoteId, invite)
    }

    override fun setTopOffset(offset: Int) = false

    override fun isFullWidth() = false

    override fun getItem() = feedItem

    override fun getView() = this

    /**
     * Kept as a field so the same instance can be added on attach and removed on detach; any
     * commentary change refreshes the counts on the action bar.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            updateCoreActionStates(item)
        }
    }

    /**
     * Writes the section meta as well as the icon, so the next bell click reads the state the user
     * now sees.
     */
    internal fun setBellEnabled(enabled: Boolean) {
        section?.meta?.magazineBellNotificationsEnabled = enabled
        actionButtonSubscribe.setImageResource(if(enabled) R.drawable.ic_blnc_bell_filled else R.drawable.ic_blnc_bell)
    }

    /**
     * Fills the byline, invite button and face pile from the contributor list; called by the
     * contributor event stream set up in onAttachedToWindow.
     */
    internal fun setContributors(allContributors: List<SectionContributor>) {
        if (allContributors.size > 1) {
            val padding = resources.getDimensionPixelSize(R.dimen.container_margin) * 2
            // Kept invisible during the measuring loop so the trial bylines are not drawn.
            authorTextView.setVisibility(View.INVISIBLE)
            // Show as many bylines as fit on one line, starting with three
            for (i in 3 downTo 1) {
                val contributors = allContributors.map { it.name }
                authorTextView.setText(SectionTextHelper.joinBylines(contributors, i))
                // Both specs are UNSPECIFIED, so measuredWidth is the full single-line width of
                // the text, not a width clipped to the layout.
                authorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                if (authorTextView.measuredWidth + padding < AgentInfoHolder.getScreenWidth()) {
                    break
                }
            }
            authorTextView.setVisibility(View.VISIBLE)
        } else {
            val contributors = allContributors.map { it.name }
            // With zero or one contributor the byline is set or hidden by setTextOrHide depending
            // on the joined text.
            AndroidUtils.setTextOrHide(authorTextView, SectionTextHelper.joinBylines(contributors, 1))
        }

        // Inviting is allowed only for magazines, and only when the user is a contributor and the
        // magazine lets contributors invite others, or when the user owns it.
        var canInvite = false
        section?.let {
            if (it.isMagazine) {
                val magazineFlapbox = it.meta.magazineTarget
                if (magazineFlapbox != null) {
                    if (FlipboardManager.instance.currentUser.hasContributorMagazine(magazineFlapbox) && it.meta.magazineContributorsCanInviteOthers) {
                        canInvite = true
                    }
                }
                if (it.isOwnedBy(FlipboardManager.instance.currentUser)) {
                    canInvite = true
                }
            }

        }
        inviteButton.visibility = if (canInvite) View.VISIBLE else View.GONE

        // Stored here so the avatar and author click handlers can read the count later.
        contributorCount = allContributors.size
        contributorAvatars.visibility = View.VISIBLE
        // The face pile shows at most the first five contributors, each with the smallest image
        // URL or null when there is no image.
        contributorAvatars.setFacePileList(allContributors
                .asSequence()
                .map { OverlappingFacePileView.FacePileItem(it.name, it.image?.getSmallestUrl()) }
                .take(5)
                .toList())
    }

    /**
     * A null section returns before any field or view changes, so the view keeps its previous
     * state.
     */
    override fun bind(previous: Section?, section: Section?, item: FeedItem?) {
        section ?: return
        this.section = section
        val cover = item ?: section.getCoverItem()
        feedItem = cover
        privacyIcon.visibility = if (section.isPublicMagazine) View.GONE else View.VISIBLE

        cover?.let { safeCover ->
            setBackgroundImageView(safeCover)
            titleTextView.text = safeCover.title
            AndroidUtils.setTextOrHide(subtitleTextView, safeCover.description)

            val coreActionStates = coreActionsBar.coreActionStates
            // Liking also needs a user who is not read-only; flipping the cover needs a public
            // magazine as well as a shareable link.
            coreActionStates.like.enabled = safeCover.isLikeable() && !FlipboardManager.instance.currentUser.isReadOnly()
            coreActionStates.comment.enabled = safeCover.canReply
            coreActionStates.flip.enabled = safeCover.canShareLink && section.isPublicMagazine
            coreActionStates.share.enabled = safeCover.canShareLink
            // The enabled flags are set once per bind, while the counts and liked state are set
            // here and again on each commentary change.
            updateCoreActionStates(safeCover)
        }

        contributorAvatars.setOnClickListener { this.openContributorProfile(section) }
        authorTextView.setOnClickListener { this.openContributorProfile(section) }

        actionButtonOverflow.setOnClickListener {
            MagazineActions.showMagazineOptions(activity, section, false, UsageEvent.MethodEventData.overflow_menu, "magazine_cover")
        }

        // Each visibility is decided again on every bind because views can be reused for other
        // sections.
        actionButtonCreateFlip.visibility = if (section.canCreateFlip(FlipboardManager.instance.currentUser)) View.VISIBLE else View.GONE
        actionButtonCreateFlip.setOnClickListener {
            UsageEventFactory.createFlipEvent(section.usageId(), "magazine_cover").submit()
            context.startActivity(ItemFlipPresenter.createNavIntent(context, section, "magazine_cover"))
        }

        actionButtonFollow.visibility = if (section.canFollow()) View.VISIBLE else View.GONE
        actionButtonFollow.setInverted(AndroidUtils.isInNightMode(actionButtonFollow.context))
        actionButtonFollow.setSection(section)
        actionButtonFollow.setFeedId(section.remoteId)
        actionButtonFollow.from = "magazine_cover"

        // The bell appears only when the feature setting is on and the user can subscribe to this
        // section; otherwise it is hidden and no collector is started.
        if (FeatureSettingsFragment.isVenetiaMagazineSubscriptions() && section.canSubscribe(FlipboardManager.instance.currentUser)) {
            actionButtonSubscribe.setOnClickListener {
                val wasBellEnabled = section.meta.magazineBellNotificationsEnabled
                // The icon flips at once; SetItemCoroutine gets the old value, sends the opposite
                // to the server and reverts on failure.
                setBellEnabled(!wasBellEnabled)
                activity.lifecycleScope.launch(block = SetItemCoroutine(wasBellEnabled, section))
            }
            bindSubscriptionState()
            actionButtonSubscribe.visibility = View.VISIBLE
        } else {
            actionButtonSubscribe.visibility = View.GONE
        }

        // Captured here so the click lambda uses the cover from this bind.
        val actionItem = cover
        coreActionsBar.onCoreActionClick = { coreActionType, cancel ->
            val args = SectionNavigationArgs(activity, section, "magazine_cover")
            when (coreActionType) {
                ActionType.LIKE -> {
                    // The cancel flag picks the branch: true dispatches the like action, false
                    // opens like info with this view as the item view.
                    if (actionItem != null) {
                        if (cancel) {
                            SectionActionDispatcher.dispatchLikeAction(args, ItemCommentOptions(actionItem))
                        } else {
                            SectionActionDispatcher.dispatchLikeInfo(args, ItemViewItemParams(actionItem, itemView = this))
                        }
                    }
                }
                ActionType.COMMENT -> {
                    if (actionItem != null) {
                        SectionActionDispatcher.dispatchCommentWithSocial(args, ItemCommentOptions(actionItem, showKeyboard = true))
                    }
                }
                // With cancel the cover item gets a reply action, skipped when there is no item;
                // without it the whole section is the flip target.
                ActionType.FLIP -> {
                    if (cancel) {
                        actionItem?.let {
                            SectionActionDispatcher.dispatchReplyAction(args, ItemCommentOptions(actionItem))
                        }
                    } else {
                        SectionActionDispatcher.dispatchFlipAction(args, SectionTarget(section))
                    }
                }
                // Sharing works on the section, so it runs even when there is no cover item.
                ActionType.SHARE -> {
                    SectionActionDispatcher.dispatchShare(args, SectionSheetOptions(section))
                }
                else -> {}
            }
        }

        // Uses the item's section id, so with a null item the invite lookup and the action binding
        // get null.
        bindInviteActions(item?.sectionID, InviteRepository.instance.getInvite(item?.sectionID))
    }

    /**
     * The accept button shows only for a real invite; an invalid invite shows a dialog and is
     * cleared from the repository once a section id is known.
     */
    private fun bindInviteActions(sectionId: String?, invite: Invite?) {
        acceptInviteButton.visibility = if (invite != null && invite != invalidInvite) View.VISIBLE else View.GONE
        // A null invite or id leaves the button hidden and no listener set.
        if (invite == null || sectionId == null) {
            return
        }
        if (invite == invalidInvite) {
            GroupMagazineHelper.showInvalidInviteDialog(activity, invite)
            InviteRepository.instance.clearInvite()
        }
        // The listener is set only when a section is bound; after a successful accept
        // HideSelreDexAction hides the button.
        section?.let { section ->
            acceptInviteButton.setOnClickListener {
                GroupMagazineHelper.acceptInvite(activity, section, sectionId,
                        HideSelreDexAction())
            }
        }
    }

    /**
     * Copies the liked flag and the like, comment and share counts from the item's commentary into
     * the action bar states.
     */
    internal fun updateCoreActionStates(item: FeedItem) {
        val coreActionStates = coreActionsBar.coreActionStates
        coreActionStates.like.active = item.isLiked
        coreActionStates.like.count = item.commentary.likeCount()
        coreActionStates.comment.count = item.commentary.commentCount()
        coreActionStates.flip.count = item.commentary.shareCount()

        // Metrics are bound only when the commentary has profile metrics; a null list leaves the
        // bar as it was.
        item.commentary.profileMetrics?.let { metrics -> bindMetrics(metrics) }
    }

    private fun bindMetrics(metrics: List<Metric>) {
        // Caps the bar at four metrics; an empty list gives count 0 and an empty sublist.
        val count = Math.min(4, metrics.size)
        metricBar.addMetrics(metrics.subList(0, count)) { false }
    }

    /**
     * Same fallback order as loadBackgroundImage, but starting with the item's main item image and
     * its cover image; the credit text is set only when one of the item images is used, not for
     * the default URL.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val mainItem = item.mainItem
        val image = mainItem?.availableImage
        val request = if (image != null) {
            // image came from mainItem, so mainItem is non-null in this branch.
            setInfoText(mainItem!!)
            ImageLoader.with(context).load(image)
        } else {
            if (item.coverImage != null) {
                setInfoText(item)
                ImageLoader.with(context).load(item.coverImage)
            } else {
                val imageItem = SectionTextHelper.findImageItem(section?.items, 10)
                if (imageItem != null) {
                    setInfoText(imageItem)
                    ImageLoader.with(context).load(imageItem.availableImage)
                } else {
                    ImageLoader
                            .with(context)
                            .loadUrl(ConfigHolder.getConfig().defaultMagazineImageURLString)
                }
            }
        }
        request.into(backgroundImageView)
    }

    /**
     * Sets or hides the image credit text; the tap-to-open link is added only when the item has a
     * source URL.
     */
    private fun setInfoText(item: FeedItem) {
        val text = SectionTextHelper.getImageCreditText(item)
        AndroidUtils.setTextOrHide(infoTextView, text)

        item.sourceURL?.let { sourceUrl ->
            infoTextView.setOnClickListener {
                // Opens the source URL with ACTION_VIEW, leaving the choice of app to the system.
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl))
                context.startActivity(webIntent)
            }
        }
    }

    /**
     * Listens for ContributorsChanged events on the same remote section, maps each to the current
     * contributor list and applies it on the main thread, skipping lists equal to the last one.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let { section ->
            if (feedItem != null) {
                Section.getSectionEvents().events().filter(SectionEventFilter(section))
                        .bindTo(this)
                        .map { SectionTextHelper.getContributors(it.section, feedItem) }
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext { setContributors(it) }
                        .subscribe(DisposableObserver())
                // Called after subscribing, so contributor events raised by the load can reach the
                // listener above.
                section.loadContributors()
            }
        }

        // Must be paired with the removal in onDetachedFromWindow so the item does not keep
        // calling this view after it is detached.
        feedItem?.addObserver(commentaryObserver)
    }

    override fun onDetachedFromWindow() {
        feedItem?.removeObserver(commentaryObserver)
        super.onDetachedFromWindow()
    }

    /**
     * Loads subscriptions, then on the main thread sets the bell whenever the subscribed ids
     * include the current section's remote id; collectLatest drops work for an older list when a
     * new one arrives.
     */
    private inner class SubscribeStatusListener(private val subscription: SubscriptionManager) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            subscription.load()
            withContext(Dispatchers.Main) {
                // True while this section is among the subscribed section ids
                subscription.subscribedSectionIds().map { ids ->
                    ids.any { id ->
                        id == section?.remoteId
                    }
                }.collectLatest { isSubscribed ->
                    setBellEnabled(isSubscribed)
                }
            }
        }
    }
    /**
     * Turns the optional matched smart magazine into a request for a shortened section URL,
     * passing the root topic id or null when nothing matched.
     */
    private class SectionTopicMapper(
        private val activity: FlipboardActivity,
        private val section: Section
    ) : Function<Optional2<TocSection>, ObservableSource<out Pair<String, String>>> {
        override fun apply(optionalMatchedSmartMagazine: Optional2<TocSection>): ObservableSource<out Pair<String, String>> {
            val tocSection = optionalMatchedSmartMagazine.orNull()
            return FlipboardManager.instance().getAccountService().shortenSectionUrl(
                activity,
                section.remoteId,
                section.title,
                section.imageUrl,
                true,
                tocSection?.rootTopic?.remoteid
            )
        }
    }
    /**
     * Sends the contributor invite from the account's name with the shortened URL and title
     * produced by SectionTopicMapper.
     */
    private class CoverShareReporter(private val activity: FlipboardActivity, private val account: Account, private val contributorId: String, private val section: Section) : Consumer<Pair<String, String>> {
        override fun accept(urlTitlePair: Pair<String, String>) {
            val shortenedUrl = urlTitlePair.component1()
            val title = urlTitlePair.component2()
            SocialHelper.sendContributorInvite(activity, account.name, contributorId, shortenedUrl, title, section.remoteId, section.partnerId, "magazine_cover")
        }

    }
    /**
     * Keeps only ContributorsChanged events whose section is the same remote section as the one
     * bound.
     */
    private class SectionEventFilter(private val section: Section) : Predicate<Section.SectionEvent> {
        override fun test(sectionEvent: Section.SectionEvent): Boolean {
            return sectionEvent is Section.SectionEvent.ContributorsChanged && sectionEvent.section.isSameRemoteSection(section)
        }
    }

    /**
     * follow is the bell state before the click; it requests the opposite subscription state for
     * this one section, then reports the result on the main thread.
     */
    private inner class SetItemCoroutine(private val follow: Boolean, private val section: Section) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            val context = contextOf(this@SelreDexView).applicationContext

            val subscription = EntryPointAccessors.fromApplication(context, SubscriptionProvider::class.java)
                .provideSubscription()
            // e.g. follow = false asks setSubscribed(true), and on success the subscribe message
            // is shown.
            val result = subscription.setSubscribed(!follow, listOf(section.remoteId))

            // Runs on the main thread
            withContext(Dispatchers.Main) {
                if (result) {
                    showSubscribeResult(true, follow)
                } else {

                   showSubscribeResult(false, follow)
                }

            }
        }
    }

    /**
     * Passed to acceptInvite; it hides the accept button when called.
     */
    private inner class HideSelreDexAction : () -> Unit {
        override fun invoke() {
            acceptInviteButton.visibility = View.GONE
        }
    }
    /**
     * Returns false for any string it is given.
     */
    internal object AlwaysFalseFunction : (String) -> Boolean {
        override fun invoke(value: String): Boolean {
            return false
        }
    }
}

/*
 * Binds a section to an inflated topic header that shows a title tag, a follower count, follow,
 * personalize, invite and overflow buttons, and a subsection tab bar. setItem stores the shown
 * section and wires every button. updateButtons then sets visibility in a chain: personalize gates
 * invite, and invite gates follow. The subscription made in init reruns updateButtons whenever a
 * SectionRequest event names the stored section. Invite builds a BranchTopicInfo on an IO
 * coroutine and starts each resulting intent on the main thread.
 */
package header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.ads2.ActionTracker
import app.ads2.formatHashPrefix
import app.getAuthStrippedRemoteId

import app.feed.BranchTopicInfo

import settings.SettingsUtils

import app.util.VersionUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import app.util2.AndroidUtils

import ads.ActionBarTracker

import com.flipboard.data.models.ValidSectionLink

import flipboard.core.R

import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.SectionTextHelper
import flipboard.service.ConfigSettingStore
import flipboard.service.DialogUtils
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.UserSession
import flipboard.space.TopicSpacePage
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import rx.DisposableObserver
import rx.DisposableUtils

class SectionInfoView(context: Context) : ConstraintLayout(context) {

    private val tagText: TextView
    private val followButton: FollowButton
    private val followerCountText: TextView
    private val subsectionsBar: TopicSpaceSubsectionsBar
    private val personalizeButton: View
    private val inviteButton: View
    private val overflowButton: View

    /**
     * Null until setItem runs, and it holds parentSection when one was given. Follow-state events
     * compare against it, so events that arrive before setItem never touch the buttons.
     */
    private var section: Section? = null

    private var followerDisposable: Disposable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.section_header_topic, this)
        findViewById<View>(R.id.topic_header_back_button)
            .setOnClickListener { onBackClicked(it) }
        tagText = findViewById(R.id.topic_header_tag)
        followerCountText = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        inviteButton = findViewById(R.id.topic_header_invite_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)

        // Keeps only SectionRequest events and casts them, so the event's section is reachable in
        // the handler below.
        val followingChangedEvents = UserSession.sectionEvents
            .filter { it is SectionRequest }
            .map { it as SectionRequest }
        // Refresh the buttons when the follow state of the shown section changes
        DisposableUtils.bindToView(followingChangedEvents, this)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                val oldSection = section
                // Matching is by remote id, not identity, so an updated Section object for the
                // same feed still refreshes the buttons.
                if (oldSection?.remoteId == it.section.remoteId) {
                    updateButtons(it.section)
                }
            }
            .subscribe(DisposableObserver())
    }

    private fun onBackClicked(view: View) {
        // Back goes through the hosting activity's onBackPressed rather than a local navigation
        // step.
        ActionTracker.getActivity(this).onBackPressed()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (followerDisposable == null) {
            section?.let { observeFollowerCount(it) }
        }
    }

    override fun onDetachedFromWindow() {
        followerDisposable?.dispose()
        followerDisposable = null
        super.onDetachedFromWindow()
    }

    private fun observeFollowerCount(value: Section) {
        followerDisposable?.dispose()
        // A missing follower metric maps to an empty string, which goes to setTextOrHide in place
        // of follower text.
        followerDisposable = value.observeMetrics("follower")
            .map { optionalMetric ->
                val metric = optionalMetric.get()
                metric?.let { SectionTextHelper.getFollowerText(context, it) } ?: ""
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { followersCount ->
                AndroidUtils.setTextOrHide(followerCountText, followersCount)
            }
    }

    fun setItem(section: Section, parentSection: Section?, navFrom: String, tabs: List<ValidSectionLink>?, subsectionState: TopicSpacePage.ParcelableState?, onTabClicked: ((ValidSectionLink) -> Unit)?) {
        // When a parent is given, the title, follower count, personalize and button visibility
        // reflect the parent. Invite, overflow and tab selection still use the child section, e.g.
        // a subsection tab whose header shows its parent topic.
        val value = parentSection ?: section
        this.section = value

        tagText.text = value.title?.formatHashPrefix()

        observeFollowerCount(value)

        followButton.from = navFrom

        personalizeButton.setOnClickListener { onPersonalizeClicked(value, it) }
        // Passes the child section, not value, so the invite targets the tab actually shown.
        inviteButton.setOnClickListener { onInviteClicked(section, it) }
        updateButtons(value)

        overflowButton.setOnClickListener { onOverflowClicked(section, parentSection, tabs, onTabClicked, it) }

        // The bar is shown only when both tabs and a callback exist. The child's remote id tells
        // bindSubsections which tab is current.
        if (tabs != null && onTabClicked != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bindSubsections(tabs, section.remoteId, subsectionState) { onTabClicked(it) }
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }

    private fun onPersonalizeClicked(section: Section, view: View) {
        BoardCustomizePresenter.show(ActionTracker.getActivity(this), section, UsageEvent.MethodEventData.personalize, "layout_nav_bar") { shouldShowUpdateVersionSnackbar ->
            ActionBarTracker.openFollowedTopic(ActionTracker.getActivity(this), section, "layout_nav_bar", shouldShowUpdateVersionSnackbar)
        }
    }

    private fun onInviteClicked(section: Section, view: View) {
        // The invite proceeds only with an account for the "flipboard" service and a non-null
        // title. Otherwise the click does nothing and no loading dialog appears.
        val endpointAccount = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
        val topicName = section.title
        if (endpointAccount != null && topicName != null) {
            DialogUtils.showLoadingDialog(ActionTracker.getActivity(this))
            GlobalScope.launch(Dispatchers.IO) {
                try {
                val ctx = context
                val topicKey = getAuthStrippedRemoteId(section.remoteId)

                // Publisher falls back in order: the profile section's remoteid, then
                // userService.service, then the account's own service.
                val publisherName = endpointAccount.userService?.let { userService ->
                    userService.profileSection?.remoteid ?: userService.service
                } ?: endpointAccount.service

                val user = FlipboardManager.instance.currentUser.uid
                val profileName = endpointAccount.name
                val profileImage = endpointAccount.profileImageUrl
                val sourceURL = section.meta.sourceURL
                val branchTopicInfo = BranchTopicInfo(
                    topicKey, topicName, publisherName!!, user, profileName, profileImage, sourceURL
                )

                // collectLatest drops work for an earlier intent if a newer one is emitted. Each
                // handled intent is started and the "loading" dialog dismissed on Main, since both
                // touch the UI.
                FlipboardManager.instance.createTopicInviteIntent(ctx, branchTopicInfo)?.collectLatest {
                    withContext(Dispatchers.Main) {
                        ctx.startActivity(it)
                        DialogUtils.dismissDialogOnMainThread(ActionTracker.getActivity(this@SectionInfoView), "loading")
                    }
                }
                } catch (e: Exception) {
                    // The "loading" dialog is dismissed below whether or not an intent was started.
                } finally {
                    withContext(Dispatchers.Main) {
                        DialogUtils.dismissDialogOnMainThread(ActionTracker.getActivity(this@SectionInfoView), "loading")
                    }
                }
            }
        }
    }

    private fun onOverflowClicked(section: Section, parentSection: Section?, tabs: List<ValidSectionLink>?, onTabClicked: ((ValidSectionLink) -> Unit)?, view: View) {
        FastSectionSwitcher(ActionTracker.getActivity(this), section, parentSection, tabs, onTabClicked).show()
    }

    private fun updateButtons(section: Section) {
        val user = FlipboardManager.instance.currentUser
        // Counts as synced only when the user can follow the section and is not syncing locally.
        val isSynced = section.isFollowable(user) && !user.shouldSyncLocally()
        // Personalize shows either for a synced, followed-author section with a Flipboard account
        // present, or for a root topic board when group styling is enabled.
        val showPersonalize = (isSynced && section.isFollowedAuthor && !user.isFlipboardAccountMissing) ||
                (section.isRootTopicBoard && SettingsUtils.showGroupStyling())
        personalizeButton.visibility = if (showPersonalize) View.VISIBLE else View.GONE

        // Compares "4.3.25" with the configured minimum app version for the Branch SDK to decide
        // whether invites are allowed.
        val showInvite = VersionUtils.isAtLeast("4.3.25", ConfigSettingStore.getInstance().enableBranchSdkMinAppVersion)
        // Reads personalizeButton.visibility, so personalize must be set first. Invite
        // additionally needs a non-Boxer build, the version check, and a magazine or topic feed.
        inviteButton.visibility = if (personalizeButton.visibility == View.VISIBLE && !FlipboardManager.instance.isBoxerBuild && showInvite && (section.isMagazine || section.isTopicFeed)) {
            View.VISIBLE
        } else View.GONE

        // Follow and invite never show together. For example, a synced, followed-author topic feed
        // with invites enabled shows personalize and invite but hides follow.
        followButton.visibility = if (isSynced && inviteButton.visibility == View.GONE) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (followButton.visibility == View.VISIBLE) {
            // Prefers the user's own stored copy of the section, matched by remote id, so the
            // button reflects the current follow state. It falls back to the given section.
            val section = user.findSectionById(section.remoteId) ?: section
            followButton.setSection(section)
            followButton.setFeedId(section.remoteId)
        }
    }
}

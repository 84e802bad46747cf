/*
 * Follow control for one section that switches its view flipper between two children: child 1
 * while following and child 0 otherwise. Tapping either inner view runs setFollowing, which takes
 * exactly one path: a caller-supplied callback, opening a briefing, sign-in, a login prompt, a
 * refusal toast, a direct follow with a snackbar, or an unfollow confirmation. setSection must be
 * called first, because setFollowing does nothing while the section is null. While the view is
 * attached, section request events from the user session keep the shown state in step, unless a
 * custom callback has taken over control of the state.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import app.ads2.BriefingLauncher
import app.ads2.SignInManager
import app.ads2.activity
import app.ads2.showSnackbar
import app.ads2.showSnackbarRes
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TopicFragment
import flipboard.activities.TopicItem
import flipboard.core.R
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.FavoritesManager
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import ads.ActionBarTracker
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import app.util.ColorUtils
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util2.AndroidUtils
import rx.bindTo

/**
 * Show a "Follow" button or "Following" image, depending on current follow state.
 * Attach a click listener to perform the follow action after [setSection] is called.
 */
class FollowButton : FrameLayout {

    companion object {
        /**
         * Launches a dialog confirming if you want to unfollow the clicked section
         */
        private fun showUnfollowDialog(
            view: View, section: Section, from: String, ad: Ad?
        ) {
            // The view's activity hosts both the dialog and the snackbar. If the user confirms,
            // the section is unfollowed and then added to the user's hidden sections.
            val activity: FlipboardActivity = view.activity
            AlertDialogFragment().apply {
                setTitleRes(R.string.remove_subscription_alert_title)
                setMessage(activity.getString(R.string.remove_subscription_alert_message,
                    section.title))
                setPositiveButtonRes(R.string.unfollow_button)
                setNegativeButtonRes(R.string.cancel_button)
                setCallback(object : DialogCallback() {
                    override fun onConfirmed(dialog: DialogFragment) {
                        // If the section has ad metrics, their unfollow value goes along with the
                        // ad to the unfollow call. If there are none, null is passed.
                        val aboutMetrics = section.adMetrics
                        FlipboardManager.instance.currentUser
                            .unfollowSectionSimple(
                                section, true, from, aboutMetrics?.unfollow, ad
                            )
                        FlipboardManager.instance.currentUser.addHiddenSection(section)
                        showSnackbarRes(
                            view, activity, R.string.unfollow_success_title, Snackbar.LENGTH_SHORT
                        )
                    }
                })
                showIn(activity, "unfollow_confirmation")
            }
        }
    }


    /**
     * Stays null until setSection is called. While null, taps do nothing, and neither attach nor
     * events update the view.
     */
    private var section: Section? = null
    /**
     * Stored by the overridden setOnClickListener. It is called only after a tap on one of the
     * inner views, and it receives this button.
     */
    private var onClickListener: View.OnClickListener? = null

    //Used to show state in big follow button
    private val followButton: TextView by bindView(flipboard.core.R.id.follow_button_internal)

    //Used to show state in smaller circular following button
    private val followingButton: FLChameleonImageView by bindView(flipboard.core.R.id.following_button_internal)

    //Transitions state between follow button and following button
    private val followingButtonFlipper: ViewFlipper by bindView(flipboard.core.R.id.follow_button_flipper)
    /**
     * Called just before the personalize sheet opens in tryShowPersonalizeSheet.
     */
    var onShowPersonalizeSheet: (() -> Unit)? = null
    var ad: Ad? = null

    /**
     * Only affects follow taps. It sends users who sync locally to a briefing, and users with
     * pending account details to sign-in.
     */
    private var requireAccount = false

    /**
     * Custom callback for handling the follow button click, instead of using the default logic.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null

    /**
     * Passed to followSection only on the direct follow path.
     */
    private var feedId: String? = null

    /**
     * Tracking origin passed to the follow, unfollow, briefing and first sign-in paths. The
     * login-prompt path uses its own literal instead.
     */
    var from: String = "follow_button"

    /**
     * Both constructors do the same work. They inflate the layout into this frame, connect the
     * inner clicks, and load fade animations from the app context for switches between the
     * flipper's children.
     */
    constructor(context: Context) : super(context) {
        val layoutInflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view -> this.onFollowClicked(view) }
        followingButton.setOnClickListener { view -> this.onFollowingClicked(view) }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(
            FlipboardManager.instance.appContext, R.anim.fade_in
        )
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(
            FlipboardManager.instance.appContext, R.anim.fade_out
        )
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val layoutInflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { view -> this.onFollowClicked(view) }
        followingButton.setOnClickListener { view -> this.onFollowingClicked(view) }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(
            FlipboardManager.instance.appContext, R.anim.fade_in
        )
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(
            FlipboardManager.instance.appContext, R.anim.fade_out
        )
    }

    /**
     * The new state is applied before the external listener runs, so the listener sees the follow
     * flow already started.
     */
    private fun onFollowClicked(view: View) {
        setFollowing(true)
        if (onClickListener != null) {
            onClickListener!!.onClick(this)
        }

    }

    private fun onFollowingClicked(view: View) {
        setFollowing(false)
        if (onClickListener != null) {
            onClickListener!!.onClick(this)
        }
    }

    /**
     * Handed to followSection as a callback. The sheet opens only for a topic feed, when the user
     * has an account and the static favorites count is below the configured maximum. For example,
     * with a maximum of 10 and 10 favorites, nothing happens. When the sheet closes, the followed
     * topic is opened along with whether personalization was saved.
     */
    private fun tryShowPersonalizeSheet(target: Section) {
        if (target.isTopicFeed() && FlipboardManager.instance.currentUser.isFlipboardAccountMissing == false
            && FavoritesManager.countStaticFeeds() < ConfigSettingStore.config.maxFavoritesCount
        ) {

            onShowPersonalizeSheet?.invoke()


            BoardCustomizePresenter.show(
                activity = this@FollowButton.activity,
                section = target,
                navMethod = UsageEvent.MethodEventData.personalize,
                navFrom = "follow_button"
            ) { didSavePersonalization ->
                ActionBarTracker.openFollowedTopic(
                    this@FollowButton.activity,
                    target,
                    "follow_button",
                    didSavePersonalization
                )
            }
        }
    }

    /**
     * Branches are checked in order and the first match wins. Apart from the custom callback
     * branch, no branch changes the flipper itself. After a direct follow, the view changes when a
     * matching section event arrives or when setSection is called again.
     */
    private fun setFollowing(following: Boolean) {
        val sectionValue = section ?: return
        if (onFollowButtonClicked != null) {
            onFollowButtonClicked?.invoke(sectionValue, following)
            // With a custom callback, the view switches at once. No follow request or dialog comes
            // from this class.
            followingButtonFlipper.following(following)
        } else if (following && requireAccount && FlipboardManager.instance.currentUser.shouldSyncLocally()) {
            // Users who sync locally get the section opened as a briefing instead of being
            // followed. If the section has no valid link, nothing happens.
            BriefingLauncher.openSectionLink(
                activity = activity, sectionLink = sectionValue.toValidSectionLink() ?: return, isBrandSafe = false,
                navFrom = from, campaign = "briefing_plus_follow"
            )
        } else if (following && SignInManager.hasPendingAccountDetails && requireAccount) {
            // After sign-up or login completes, the same call is retried. It goes back through the
            // chain with the new account state.
            AccountLoginActivity.startForResult(activity, from, TopicFragment(
                sectionValue.title
            )) { activityResult ->
                if (activityResult.isSignUpOrLoginCompleted) {
                    setFollowing(following)
                }
            }
        } else if (sectionValue.isProfileFeed && FlipboardManager.instance.currentUser.isFlipboardAccountMissing) {
            // Applies to both follow and unfollow taps on a profile feed when the user has no
            // account. If they confirm, login starts, and a completed login retries the action.
            AlertDialogFragment().apply {
                setTitleRes(R.string.login_alert_title)
                setMessageRes(R.string.login_alert_follow_item_msg_format)
                setPositiveButtonRes(R.string.ok_button)
                setNegativeButtonRes(R.string.cancel_button)
                setCallback(object : DialogCallback() {
                    override fun onConfirmed(dialog: DialogFragment) {
                        AccountLoginActivity.startForResult(
                            this@FollowButton.activity,
                            "follow_button",
                            TopicItem(sectionValue.title)
                        ) { activityResult ->
                            if (activityResult.isSignUpOrLoginCompleted) {
                                setFollowing(following)
                            }
                        }
                    }
                })
                show(this@FollowButton.activity.supportFragmentManager, "login")
            }
        } else if (!following && sectionValue.isLoadedOnce && FlipboardManager.instance.currentUser.sections.size <= 2) {
            // Unfollow is refused when the section has loaded once and the user has two or fewer
            // sections. For example, with 2 sections a toast is shown, while with 3 the
            // confirmation dialog is shown.
            AndroidUtils.showShortToastRes(
                this@FollowButton.activity, R.string.unfollow_fail_error_title
            )
        } else if (following) {
            // The follow request gets the ad metrics' follow value, the ad, the feed id and the
            // personalize callback. The snackbar is shown right after the call is made.
            val aboutMetrics = sectionValue.adMetrics
            FlipboardManager.instance.currentUser.followSection(
                sectionValue,
                true,
                true,
                this.from,
                aboutMetrics?.follow,
                this.ad,
                this.feedId,
                ::tryShowPersonalizeSheet
            )
            val msg = StringFormatter.format(
                context.getString(R.string.section_subscribed_toast_message_format), sectionValue.title
            )
            showSnackbar(
                this@FollowButton, msg, Snackbar.LENGTH_SHORT
            )
        } else {
            // Remaining case: an unfollow tap that was not refused. The user confirms it in a
            // dialog.
            showUnfollowDialog(
                this, sectionValue, this.from, this.ad
            )
        }
    }

    /**
     * Changes the displayed child only when it differs from the current one. Child 1 means
     * following and child 0 means not following.
     */
    fun ViewFlipper.following(isFollowing: Boolean) {
        if (isFollowing && displayedChild != 1) {
            this.displayedChild = 1
        } else if (!isFollowing && displayedChild != 0) {
            this.displayedChild = 0
        }
    }

    /**
     * A big label centers the following icon. Otherwise the icon goes to the end and is centered
     * vertically.
     */
    fun setFollowingAlignment(isBigLabel: Boolean) {
        val params = followingButton.layoutParams as LayoutParams
        params.gravity = if (isBigLabel) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        followingButton.layoutParams = params
    }

    /**
     * Attaching resyncs the view from the stored section, unless a custom callback controls the
     * state. The event subscription is skipped in layout edit mode.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (section != null && onFollowButtonClicked == null) {
            followingButtonFlipper.following(section!!.isFollowedAuthor())
        }
        if (!isInEditMode) {
            // Keeps only SectionRequest events, is bound to this view with bindTo, and is handled
            // on the main thread. An event changes the view only when its section's remote id
            // matches the stored section and no custom callback is set.
            UserSession.sectionEvents()
                .filter { it is SectionRequest }
                .map { it as SectionRequest }
                .bindTo(this)
                .observeOnMainThread()
                .doOnNext { event ->
                    val updatedSection = event.section
                    if (onFollowButtonClicked == null && section != null && section!!.matchesRemoteId(
                            updatedSection.remoteId
                        )
                    ) {
                        followingButtonFlipper.following(updatedSection.isFollowedAuthor)
                    }
                }
                .subscribe()
        }
    }

    /**
     * Stores the listener instead of passing it to the frame. So taps on the frame itself do
     * nothing, and the listener runs only after an inner view is tapped.
     */
    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        this.onClickListener = onClickListener
    }

    /**
     * A non-null listener takes over the tap handling and turns off the automatic state sync in
     * setSection, on attach, and from events. Pass null to bring the default flow back.
     */
    fun setOnFollowButtonClicked(listener: ((Section, Boolean) -> Unit)?) {
        onFollowButtonClicked = listener
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    /**
     * Switches both inner views between two sets of backgrounds and colors. The inverted set gives
     * the follow button black text, and the other set gives it white text.
     */
    fun setInverted(isInverted: Boolean) {
        if (isInverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(AndroidUtils.getColorById(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(AndroidUtils.getColorById(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    /**
     * When the user has no account, the button width is fixed whatever the flag says. The icon and
     * the view label appear only when the account is missing and an account is also required.
     */
    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        val params = followButton.layoutParams
        params.width = if (FlipboardManager.instance.currentUser.isFlipboardAccountMissing) {
            resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size)
        } else {
            LayoutParams.WRAP_CONTENT
        }
        if (FlipboardManager.instance.currentUser.isFlipboardAccountMissing && requireAccount) {
            val draw = AndroidUtils.getDrawableOrThrow(
                activity, R.drawable.flipboard_status_bar
            )
            draw.colorFilter = ColorUtils.getTintFilterForResource(context, R.color.white)
            val intrinsicWidth = draw.intrinsicWidth
            val intrinsicHeight = draw.intrinsicHeight
            // Scales the icon to 65% of its own size. For example, a 40×20 drawable gets bounds of
            // 26×13.
            draw.setBounds(0, 0, (intrinsicWidth * 0.65).toInt(), (intrinsicHeight * 0.65).toInt())
            followButton.setCompoundDrawables(draw, null, null, null)
            followButton.setText(R.string.view)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(R.string.social_button_follow)
        }
    }

    /**
     * Replaces the section and shows its follow state at once, unless a custom callback controls
     * the state.
     */
    fun setSection(value: Section) {
        section = value
        if (onFollowButtonClicked == null) {
            followingButtonFlipper.following(value.isFollowedAuthor())
        }
    }
}

/*
 * Renders the top bar of a package feed: a back button at the start, a group of action buttons at
 * the end, and either a centered logo button or a section title between them. The constructor
 * inflates the layout and caches every child view. onMeasure and onLayout then place those
 * children by hand through MarginLayout helpers, honoring right-to-left direction. bindSection
 * picks which of the two modes shows, fills the title from a masthead logo or from text, and hands
 * off to updateButtons, which can also be called on its own to refresh the follow, invite and
 * personalize buttons. Tapping invite builds a share link off the main thread and opens it.
 */
package feed.cards

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ads2.ArticleTextFormatter
import app.getAuthStrippedRemoteId
import app.ads2.formatHashPrefix
import app.ads2.getActivity
import app.feed.BranchTopicInfo
import app.util.ColorUtils
import app.util.VersionUtils
import app.util2.AndroidUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginLayout
import flipboard.model.Image
import flipboard.service.Account
import flipboard.service.ConfigSettingStore
import flipboard.service.DialogUtils
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.util.ImageLoader
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PackageActionBar : MarginLayout {

    constructor(context: Context) : super(context) {
        // The layout is inflated directly into this view, so every findViewById below searches its
        // own children and must come after this call.
        LayoutInflater.from(context).inflate(R.layout.package_action_bar_ngl, this)

        // adjust width to match container
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.package_action_bar_height)
        )

        // The background comes from the current theme's backgroundDefault attribute rather than a
        // fixed color.
        setBackgroundColor(AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault))

        backButton = findViewById(R.id.package_action_bar_back_button)

        // Only the text label inside the logo button is set here; bindSection switches its
        // visibility later.
        flipboardButton = findViewById<View>(R.id.package_action_bar_flipboard_button).apply {
            val text = findViewById<TextView>(R.id.toolbar_up_text)
            text.text = ArticleTextFormatter.buildReadMoreFooter(text.context)
            text.setTextColor(AndroidUtils.resolveThemeColor(text.context, R.attr.textPrimary))
        }

        sectionTitleView = findViewById<View>(R.id.package_action_bar_title).apply {
            // The drop arrow next to the title is tinted with the same textPrimary color that
            // bindSection uses for the title text.
            val arrow = findViewById<ImageView>(R.id.header_drop_arrow)
            arrow.colorFilter = ColorUtils.getTintFilter(AndroidUtils.resolveThemeColor(this.context, R.attr.textPrimary))
        }

        titleText = findViewById(R.id.header_title)
        titleImage = findViewById(R.id.header_title_image)
        buttonsContainer = findViewById(R.id.package_action_bar_buttons_container)
        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        inviteButton = findViewById(R.id.package_action_bar_invite_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
        overflowButton = findViewById(R.id.package_action_bar_overflow_button)
    }

    /**
     * Within this class only inviteButton ever receives a click listener; the other views get only
     * visibility and content changes.
     */
    val backButton: View
    val flipboardButton: View
    val sectionTitleView: View
    private val titleText: TextView
    private val titleImage: FLMediaView
    private val buttonsContainer: View
    val personalizeButton: View
    val inviteButton: View
    val shareButton: View
    val flipButton: ImageView?
    val flipComposeButton: View
    val followButton: FollowButton
    val overflowButton: View

    /**
     * Children are placed by hand. The back button hugs the start edge, the buttons container hugs
     * the end edge, and the logo or title fills the middle. Coordinates are relative to this view,
     * so right and bottom are width and height minus padding.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        val right = (r - l) - paddingRight
        val bottom = (b - t) - paddingBottom
        val x: Int
        val y: Int

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // In RTL the start edge is the right side, so the back button is anchored at right instead
        // of paddingLeft.
        x = if (isRtl) right else paddingLeft
        y = paddingTop

        val helper = MarginLayout
        helper.layoutStart(backButton, x, y, bottom, Gravity.CENTER_VERTICAL, isRtl)

        val buttonsX = if (isRtl) paddingLeft else right
        val buttonsW = helper.layoutEnd(
            buttonsContainer,
            buttonsX,
            y,
            bottom,
            Gravity.CENTER_VERTICAL,
            isRtl
        )

        // bindSection keeps only one of the logo button and the title visible, so only that one is
        // laid out.
        if (flipboardButton.visibility == View.VISIBLE) {
            // center the logo button
            helper.layoutCentered(
                flipboardButton,
                paddingLeft,
                y,
                right,
                bottom
            )
        } else {
            // center the title unless the buttons are in the way
            val titleW = helper.outerWidth(sectionTitleView)
            // halfAvail is the margin on each side if the title were centered in the padded width.
            // Example in LTR: a padded span from 0 to 400 with titleW 200 gives halfAvail 100, so
            // a centered title would end at 300.
            val halfAvail = (right - paddingLeft - titleW) / 2
            val titleMarginStart = if (isRtl) {
                // This is the RTL mirror: max keeps the title position at or beyond buttonsX +
                // buttonsW on the right-hand side.
                Math.max(buttonsX + buttonsW, paddingLeft + halfAvail)
            } else {
                // The title is laid out from its end edge, and min takes whichever lies nearer the
                // start: the centered end or buttonsX + buttonsW. With the numbers above, a
                // buttons value of 260 moves the title end from 300 to 260.
                Math.min(buttonsX + buttonsW, right - halfAvail)
            }
            helper.layoutEnd(
                sectionTitleView,
                titleMarginStart,
                y,
                bottom,
                Gravity.CENTER_VERTICAL,
                isRtl
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The back button and the buttons container are measured first because their outer widths
        // are reserved when the middle views are measured.
        measureView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureView(buttonsContainer, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginLayout
        val left = helper.outerWidth(backButton)
        val right = helper.outerWidth(buttonsContainer)
        // left + right is passed as used width, so the logo button and the title only get the
        // width left between the two edge groups. Both are measured whether or not they are
        // visible.
        measureChildWithMargins(
            flipboardButton,
            widthMeasureSpec,
            right + left,
            heightMeasureSpec,
            0
        )
        measureChildWithMargins(
            sectionTitleView,
            widthMeasureSpec,
            right + left,
            heightMeasureSpec,
            0
        )

        // The bar always takes exactly the sizes offered by the specs, regardless of its
        // children's sizes.
        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    /**
     * Forwards the navigation origin to the follow button only.
     */
    fun setNavFrom(from: String) {
        followButton.from = from
    }

    /**
     * Switches between logo mode and title mode. When topicSection is given, it rather than
     * section supplies the logo, feed type, edit rights and button state; section then only
     * selects which link title gets appended.
     */
    fun bindSection(
        section: Section,
        topicSection: Section?,
        sectionLinks: List<ValidSectionLink>?,
        useFlipboardLogo: Boolean
    ) {
        val outerSection = topicSection ?: section

        if (useFlipboardLogo) {
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        } else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE
            val context = context
            val logoImage: Image?
            if (AndroidUtils.isInNightMode(context)) {
                logoImage = outerSection.meta.mastheadLogoLight
            } else {
                logoImage = outerSection.meta.mastheadLogoDark
            }
            // A logo with a valid URL replaces the text title. Otherwise the text branch runs and
            // hides the image view, so exactly one of the two is visible.
            if (logoImage != null && logoImage.hasValidUrl()) {
                titleText.visibility = View.GONE
                val target = titleImage
                target.scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageLoader.newBuilder(target.context).load(logoImage).fit().into(target)
                target.visibility = View.VISIBLE
            } else {
                val topicTitle: CharSequence?
                if (topicSection != null && sectionLinks != null) {
                    var title = topicSection.title
                    // The link whose remoteId matches the inner section supplies a second line.
                    // Example: topic title Tech with link title AI gives "Tech:\nAI". No match, or
                    // a link title equal to Tech, leaves Tech alone.
                    val link = sectionLinks.firstOrNull { it.remoteId == section.remoteId }
                    val linkTitle = link?.title
                    if (linkTitle != null && linkTitle != title) {
                        title = "$title:\n$linkTitle"
                    }
                    // formatHashPrefix applies only to topic feeds and runs after the link title
                    // is appended, so it covers the combined string.
                    topicTitle = if (topicSection.isTopicFeed) title?.formatHashPrefix() else title
                } else if (section.isTopicFeed) {
                    topicTitle = section.title?.formatHashPrefix()
                } else {
                    topicTitle = section.title
                }
                titleText.text = topicTitle
                titleText.setTextColor(AndroidUtils.resolveThemeColor(titleText.context, R.attr.textPrimary))
                titleText.visibility = View.VISIBLE
                titleImage.visibility = View.GONE
            }

            // Bundle feeds always offer share and flip. Other feeds hide both and show the compose
            // button only to users allowed to edit the section.
            if (outerSection.isBundleFeed) {
                shareButton.visibility = View.VISIBLE
                flipButton!!.visibility = View.VISIBLE
                flipComposeButton.visibility = View.GONE
            } else {
                shareButton.visibility = View.GONE
                flipButton!!.visibility = View.GONE
                val canEdit = outerSection.isEditableBy(FlipboardManager.instance.currentUser)
                flipComposeButton.visibility = if (canEdit) View.VISIBLE else View.GONE
            }

            updateButtons(outerSection)
        }
    }

    /**
     * Can run without bindSection to refresh the buttons. Bundle feeds hide follow, personalize
     * and invite together. For other feeds invite and follow never show together, and invite takes
     * priority.
     */
    fun updateButtons(bindSection: Section) {
        if (bindSection.isBundleFeed) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
            inviteButton.visibility = View.GONE
        } else {
            val instance = FlipboardManager.instance
            val user = instance.currentUser
            val isAuthenticated = !instance.currentUser.isFlipboardAccountMissing
            // Invite requires a signed-in account on a topic feed that is also a followed author.
            val isInvitable = isAuthenticated && bindSection.isTopicFeed && bindSection.isFollowedAuthor
            val sectionAccount = user.findAccountByService("flipboard")
            val sectionTitle = bindSection.title
            // A hard-coded version string is checked against the enableBranchSdkMinAppVersion
            // config value, and invite shows only when this check passes.
            val isNewEnough = VersionUtils.isVersionAtLeast(
                "4.3.25",
                ConfigSettingStore.getConfig().enableBranchSdkMinAppVersion
            )
            // Besides isInvitable, invite needs isBoxerBuild to be false, an account for the
            // flipboard service and a non-null title, which the click handler requires.
            val showInvite = !instance.isBoxerBuild && isNewEnough && isInvitable &&
                    bindSection.isTopicFeed && sectionAccount != null && sectionTitle != null

            // Follow is hidden when invite shows, when the user cannot follow the section, or when
            // the user syncs locally.
            val showFollow = !showInvite &&
                    bindSection.isFollowableBy(user) &&
                    !instance.currentUser.shouldSyncLocally()

            followButton.visibility = if (showFollow) View.VISIBLE else View.GONE
            inviteButton.visibility = if (showInvite) View.VISIBLE else View.GONE

            if (showFollow) {
                // The user's own Section with the same remoteId is preferred over the one passed
                // in, so the follow button binds to that instance.
                val currentSection = user.findSectionById(bindSection.remoteId) ?: bindSection
                followButton.setSection(currentSection)
                followButton.setFeedId(currentSection.remoteId)
                personalizeButton.visibility = View.GONE
            } else {
                // Since && binds tighter than ||, this reads: a topic feed, or a board feed that
                // is not the root topic board. Personalize never shows alongside follow.
                personalizeButton.visibility = if (bindSection.isTopicFeed || bindSection.isBoardFeed && !bindSection.isRootTopicBoard) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // These null checks repeat what showInvite already guarantees, which lets the
                // listener capture the values as non-null.
                if (showInvite && sectionTitle != null && sectionAccount != null) {
                    inviteButton.setOnClickListener { onInviteClick(this, bindSection, sectionTitle, sectionAccount, user, it) }
                }
            }
        }
    }

    /**
     * Shows a loading dialog, then builds a share link for the section on the IO dispatcher. Each
     * intent the returned flow emits is started on the main thread, which also dismisses the
     * dialog tagged loading; collectLatest drops work for an intent once a newer one arrives.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun onInviteClick(
        actionBar: PackageActionBar,
        bindSection: Section,
        sectionTitle: String,
        sectionAccount: Account,
        user: UserSession,
        it: View
    ) {
        DialogUtils.showLoadingDialog(actionBar.getActivity())

        GlobalScope.launch(Dispatchers.IO) {
            try {
            val instance = FlipboardManager.instance
            val context = actionBar.context
            // The section id has its auth part stripped by RemoteIdUtil before it goes into the
            // link.
            instance.createTopicInviteIntent(context, BranchTopicInfo(
                getAuthStrippedRemoteId(bindSection.remoteId),
                sectionTitle,
                // prefer the profile section id, then the user service, then the account service
                (sectionAccount.userService?.profileSection?.remoteid
                    ?: sectionAccount.userService?.service ?: sectionAccount.service)!!,
                user.uid,
                sectionAccount.name,
                sectionAccount.profileImageUrl,
                bindSection.meta.sourceURL,
            ))?.collectLatest { intent ->
                withContext(Dispatchers.Main) {
                    actionBar.context.startActivity(intent)
                    DialogUtils.dismissDialog(actionBar.getActivity(), "loading")
                }
            }
            } finally {
                withContext(Dispatchers.Main) {
                    DialogUtils.dismissDialog(actionBar.getActivity(), "loading")
                }
            }
        }
    }
}

/*
 * A profile header that can collapse, showing avatar, name, username, follower count and bio. It
 * is filled from the signed-in account by updateFromAccount, or from a section's profile link by
 * bindSection. onMeasure works out how far the header can collapse and how small the avatar should
 * end up. onLayout stacks the children and records how far the avatar must move to sit over a
 * placeholder in the collapsed band. When the view's parent is an AppBarLayout, the inner listener
 * reads those stored values on every scroll offset, so measure and layout must run before offsets
 * are meaningful.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.appbar.AppBarLayout

import flipboard.core.R
import flipboard.gui.MarginLayout
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionTextHelper
import flipboard.model.Image
import flipboard.service.AppManager
import flipboard.service.Section
import flipboard.util.ImageLoader

import app.ads2.ArticleTextFormatter

import app.util.lerp

import app.util2.setTextOrHide

import kotlin.math.min

class ProfileHeaderView(context: Context, attrs: AttributeSet) :
    MarginLayout(context, attrs) {

    private val avatarImageViewPlaceholder by bindView<View>(R.id.profile_header_avatar_placeholder)
    private val avatarImageView by bindView<ImageView>(R.id.profile_header_avatar)
    private val cardView by bindView<View>(R.id.profile_header_card)
    private val nameTextView by bindView<TextView>(R.id.profile_header_name)
    private val usernameAndFollowersCountLayout by bindView<View>(R.id.profile_header_username_and_followers_count)
    internal val usernameTextView by bindView<TextView>(R.id.profile_header_username)
    private val followersCountSeparatorView by bindView<View>(R.id.profile_header_followers_count_separator)
    private val followersCountTextView by bindView<TextView>(R.id.profile_header_followers_count)
    private val bioTextView by bindView<TextView>(R.id.profile_header_bio)

    private val profileAvatarSize by bindDimen(R.dimen.profile_avatar_size)
    private val profileButtonsIconSize by bindDimen(R.dimen.home_carousel_header_profile_icon_size)
    private val verifiedIconPadding by bindDimen(R.dimen.item_space_very_small)

    /**
     * A single instance, so the exact object added in onAttachedToWindow is the one removed in
     * onDetachedFromWindow.
     */
    private val offsetChangedListener = OffsetChangedListener()


    init {
        LayoutInflater.from(context).inflate(R.layout.profile_header, this)

        // Each lambda reads its listener property at click time, so listeners assigned after
        // construction still take effect.
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onUsernameClickListener.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }


    /**
     * Written by onMeasure and onLayout and read by OffsetChangedListener; until the first measure
     * the avatar scale stays 1 and the collapsible height 0.
     */
    private var avatarScale = 1f
    private var collapsibleHeight = 0f
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0

    fun updateFromAccount(context: Context) {
        val account = AppManager.instance.currentUser.getAccount("flipboard")

        // Destructures a four-element array in the order image URL, name, username, bio. With no
        // account, only the resource name is set and the other three slots are null.
        val (profileImageUrl, name, screenName, description) = if (account != null) {
            // When the user hides their email, the screen name goes through
            // ArticleTextFormatter.formatUsername instead of being shown as is.
            val email = if (AppManager.instance.currentUser.isEmailHidden) {
                account.screenname?.let { ArticleTextFormatter.formatUsername(it) }
            } else {
                account.screenname
            }
            arrayOf(account.profileImageUrl, account.name, email, account.userService?.description)
        } else {
            arrayOf(null, context.getString(R.string.your_profile), null, null)
        }

        val avatarPlaceholderDrawable =
            SectionTextHelper.createAvatarDrawable(context, account?.name, profileAvatarSize)

        if (profileImageUrl != null) {
            val request = ImageLoader.get(context).newRequest()
            request.placeholder(avatarPlaceholderDrawable!!).load(profileImageUrl).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(avatarPlaceholderDrawable)
        }

        nameTextView.setTextOrHide(name)
        usernameTextView.setTextOrHide(screenName)
        bioTextView.setTextOrHide(description)
    }

    fun bindSection(section: Section) {
        val name: String? = section.getAuthorName()
        // Without a profile link, only the author name and a placeholder avatar are bound; image,
        // username, verified state and bio all stay null.
        val profileSectionLink = section.meta.profileSectionLink
        val profileImage: Image?
        val username: String?
        val verifiedType: String?
        val bio: String?

        if (profileSectionLink == null) {
            profileImage = null
            username = null
            verifiedType = null
            bio = null
        } else {
            profileImage = profileSectionLink.image
            username =
                    if (section.meta.isProfileFederated) profileSectionLink.username?.let { ArticleTextFormatter.formatUsername(it) } else profileSectionLink.username
            verifiedType = profileSectionLink.verifiedType
            bio = profileSectionLink.description
        }

        val avatarPlaceholderDrawable =
            SectionTextHelper.createAvatarDrawable(context, name, profileAvatarSize)

        if (profileImage != null) {
            val request = ImageLoader.get(context).newRequest()
            request.placeholder(avatarPlaceholderDrawable!!).load(profileImage).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(avatarPlaceholderDrawable)
        }

        nameTextView.setTextOrHide(name)

        // Any non-null verifiedType shows the VIP icon. Otherwise the compound drawables are
        // cleared, so an icon left by an earlier bind is removed.
        verifiedType?.also {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip_account, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        } ?: nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        usernameTextView.setTextOrHide(username)
        bioTextView.setTextOrHide(bio)
    }

    fun setFollowersCount(followersCount: String?) {
        // When the user hides followers, both the count and its separator are gone whatever the
        // count is.
        if (AppManager.instance.currentUser.isFollowersHidden) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            // The separator is hidden for a null or blank count so it does not dangle next to the
            // username.
            followersCountSeparatorView.visibility =
                if (followersCount.isNullOrBlank()) View.GONE else View.VISIBLE
            followersCountTextView.setTextOrHide(followersCount)
        }
    }

    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null
    /**
     * Defaults to forwarding to whatever onProfileClickListener holds at click time, so username
     * taps act like profile taps unless replaced.
     */
    var onUsernameClickListener: (() -> Unit) = { onProfileClickListener?.invoke() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetChangedListener)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(offsetChangedListener)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bioTextView, widthMeasureSpec, heightMeasureSpec)

        // The placeholder and card are measured but not counted; the height is the stacked outer
        // heights of avatar, name, username row and bio, then resolved against the parent's spec.
        val requiredHeight = outerHeight(avatarImageView) +
                outerHeight(nameTextView) +
                outerHeight(usernameAndFollowersCountLayout) +
                outerHeight(bioTextView)
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            View.resolveSize(requiredHeight, heightMeasureSpec)
        )

        // AppBarLayout offsets are 0 when expanded and negative when scrolled, so this difference
        // is negative too. For example, minimumHeight 200 and measured height 600 give -400.
        collapsibleHeight = (minimumHeight - measuredHeight).toFloat()
        if (avatarImageView.measuredWidth > 0) {
            // Target scale for the collapsed avatar: a 32px icon size over a 96px avatar gives
            // about 0.333. The guard skips this while the avatar has no width.
            avatarScale = profileButtonsIconSize / avatarImageView.measuredWidth.toFloat()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        var childTop = paddingTop
        val paddingRight = paddingRight
        val width = right - left
        val contentRight = width - paddingRight

        // The card is laid out behind the content and does not advance the vertical position
        layoutAt(cardView, childTop, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        // layoutAt's return is added to childTop to stack each child below the previous one; the
        // bio is last, so its return is not needed.
        childTop += layoutAt(
            avatarImageView,
            childTop,
            paddingLeft,
            contentRight,
            Gravity.START
        )
        childTop += layoutAt(
            nameTextView,
            childTop,
            paddingLeft,
            contentRight,
            Gravity.START
        )
        childTop += layoutAt(
            usernameAndFollowersCountLayout,
            childTop,
            paddingLeft,
            contentRight,
            Gravity.START
        )
        layoutAt(
            bioTextView,
            childTop,
            paddingLeft,
            contentRight,
            Gravity.START
        )

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The placeholder sits at the content start edge, which is the right edge in RTL, and is
        // centred vertically in the top band of minimumHeight.
        val placeholderStart = if (isRtl) contentRight else paddingLeft
        layoutStart(
            avatarImageViewPlaceholder,
            placeholderStart,
            0,
            minimumHeight,
            Gravity.CENTER_VERTICAL,
            isRtl
        )

        // Moves the avatar so its centre lines up with the placeholder's centre. In LTR, with
        // placeholder left 40 and width 32 and avatar left 16 and width 96, the offset is 24 + (32
        // - 96) / 2 = -8. The avatar centre moves from 64 to 56, which is the placeholder's
        // centre.
        avatarOffsetX = if (isRtl) {
            avatarImageViewPlaceholder.right - avatarImageView.right - (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            avatarImageViewPlaceholder.left - avatarImageView.left + (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        avatarOffsetY = avatarImageViewPlaceholder.top - avatarImageView.top +
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    private inner class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(layout: AppBarLayout, offset: Int) {
            // Cancels the app bar's scroll so the card stays fixed on screen.
            cardView.translationY = -offset.toFloat()

            // The avatar reaches its collapsed state after 40% of the collapsible height
            val scrolledRatio = min((offset / collapsibleHeight) / 0.4f, 1f)

            val scale = lerp(scrolledRatio, 1f, avatarScale)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale

            avatarImageView.translationX = avatarOffsetX * scrolledRatio
            // Subtracting the negative offset undoes the app bar's scroll, so the avatar moves on
            // screen only by the interpolated share of avatarOffsetY.
            avatarImageView.translationY = avatarOffsetY * scrolledRatio - offset
        }
    }
}

/*
 * Lays out a section header with an options button and a follow button pinned to the top end, and
 * a column of avatar, title, author row and description stacked from the top start. Callers fill
 * it through bindSection, setAvatar or setAvatarUrl, setTitle and setDescription, which mostly
 * toggle child visibility. onMeasure and onLayout then read that visibility to size and place the
 * children. onMeasure sets the follow button's margins and measures both buttons first, because
 * their combined width narrows the column. onLayout places the options button before the follow
 * button, because the follow button's vertical bounds are taken from it.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.LayoutHelperView
import flipboard.gui.MarginLayout.HELPER
import flipboard.model.Image
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet) : LayoutHelperView(context, attrs) {
    enum class AvatarDisplayType {HIDDEN, SMALL_INLINE, LARGE_TOP}

    /**
     * Used as the view's top and bottom padding, and as the follow button's margin on all sides
     * while the options button is hidden.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_8)

    private var avatarDisplayType: AvatarDisplayType = AvatarDisplayType.SMALL_INLINE
    private val optionsButton: View
    private val followButton: FollowButton
    private val avatarView: ImageView
    private val titleView: TextView
    private val authorRow: View
    private val authorAvatar: ImageView
    private val authorName: TextView
    private val descriptionView: TextView

    /**
     * The options click listener reads this property at click time, so assigning a new lambda
     * later takes effect without rebinding.
     */
    var onOptionsClick: (View) -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        // Sets vertical padding only, so children start and end at the view's side edges.
        setPadding(0, spacing, 0, spacing)
        optionsButton = findViewById(R.id.section_content_guide_header_options)
        followButton = findViewById(R.id.section_content_guide_header_follow)
        avatarView = findViewById(R.id.section_content_guide_header_section_avatar)
        titleView = findViewById(R.id.section_content_guide_header_title)
        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar)
        authorName = findViewById(R.id.section_content_guide_header_author_name)
        descriptionView = findViewById(R.id.section_content_guide_header_description)

        optionsButton.setOnClickListener { onOptionsClick(it) }
    }

    fun bindSection(section: Section, onShowPersonalizeSheet: () -> Unit) {
        followButton.apply {
            val currentUser = FlipboardApp.getInstance().currentUser
            // Following is offered only for a section the current user may follow, and not while
            // that user syncs locally. Otherwise the button is collapsed and left unbound.
            val canFollowOrUnfollow = section.isFollowableBy(currentUser) && !currentUser.shouldSyncLocally()
            visibility = if (canFollowOrUnfollow) View.VISIBLE else View.GONE
            if (canFollowOrUnfollow) {
                // Binds the user's own copy of the section, found by remoteId, when one exists, so
                // the button works on that instance; otherwise it binds the section passed in.
                val mySection = currentUser.findSectionById(section.remoteId)
                val boundSection = mySection ?: section
                setSection(boundSection)
                setFeedId(boundSection.remoteId)
                from = "fast_section_switcher"
                this.onShowPersonalizeSheet = onShowPersonalizeSheet
            }
        }
    }

    fun setAvatar(
            avatarDisplayType: AvatarDisplayType,
            image: Image? = null,
            authorName: CharSequence? = null) {
        this.avatarDisplayType = avatarDisplayType
        // HIDDEN collapses both avatar spots. SMALL_INLINE shows the small author avatar beside
        // the name. LARGE_TOP shows the large avatar above the title and ignores authorName.
        if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
            avatarView.visibility = View.GONE
            authorRow.visibility = View.GONE
        } else {
            val imageView: ImageView
            if (avatarDisplayType == AvatarDisplayType.SMALL_INLINE) {
                avatarView.visibility = View.GONE
                authorRow.visibility = View.VISIBLE
                this.authorName.setTextOrHide(authorName)
                imageView = authorAvatar
            }
            else {
                avatarView.visibility = View.VISIBLE
                authorRow.visibility = View.GONE
                imageView = avatarView
            }
            // Both visible variants load the image clipped round, with the default avatar as
            // placeholder, into whichever view was chosen above.
            ImageLoader.from(context)
                    .clipRound()
                    .placeholder(R.drawable.avatar_default)
                    .loadImage(image)
                    .into(imageView)
        }
    }

    fun setAvatarUrl(
            avatarDisplayType: AvatarDisplayType,
            imageURL: String?,
            authorName: CharSequence?) {
        // A null URL passes a null Image on to setAvatar instead of building an Image.
        setAvatar(avatarDisplayType, imageURL?.let { Image(null, imageURL) }, authorName)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.setTextOrHide(description)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = paddingTop
        val bottom = b - t - paddingBottom
        val leftX = paddingLeft
        val rightX = r - l - paddingRight
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // x is the end edge: the right padded edge in left-to-right layouts and the left one in
        // right-to-left layouts.
        val x = if (isRtl) leftX else rightX
        var connectedRightX = x
        // connectedRightX is moved by the offset that layoutEnd returns for the options button, so
        // the follow button is then placed from that shifted edge.
        connectedRightX += HELPER.layoutEnd(optionsButton, connectedRightX, top, bottom, Gravity.TOP, isRtl)
        val followTop: Int
        val followBottom: Int
        val followGravity: Int
        // optionsButton.top and optionsButton.bottom are current here only because the options
        // button was laid out just above.
        if (optionsButton.visibility == View.VISIBLE) {
            // Follow button should be centered in options button
            followTop = optionsButton.top
            followBottom = optionsButton.bottom
            followGravity = Gravity.CENTER_VERTICAL
        } else {
            followTop = top
            followBottom = bottom
            followGravity = Gravity.TOP
        }
        HELPER.layoutEnd(followButton, connectedRightX, followTop, followBottom, followGravity, isRtl)

        var connectedTop = top
        // Each layoutAtTop result is added to connectedTop, so the next child starts below the one
        // just placed.
        connectedTop += HELPER.layoutAtTop(avatarView, connectedTop, leftX, rightX, Gravity.START)
        connectedTop += HELPER.layoutAtTop(titleView, connectedTop, leftX, rightX, Gravity.START)
        connectedTop += HELPER.layoutAtTop(authorRow, connectedTop, leftX, rightX, Gravity.START)
        HELPER.layoutAtTop(descriptionView, connectedTop, leftX, rightX, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var h = paddingTop + paddingBottom
        measureChildView(optionsButton, widthMeasureSpec, heightMeasureSpec)
        (followButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // No margins while the options button is visible
            val o = if (optionsButton.visibility == View.VISIBLE) 0 else spacing
            setMargins(o, o, o, o)
        }
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        // Need the width for the next measurements
        val w = HELPER.outerWidth(optionsButton) + HELPER.outerWidth(followButton)
        measureChildWithMargins(avatarView, widthMeasureSpec, w, heightMeasureSpec, 0)
        h += HELPER.outerHeight(avatarView)
        measureChildWithMargins(titleView, widthMeasureSpec, w, heightMeasureSpec, 0)
        h += HELPER.outerHeight(titleView)
        measureChildWithMargins(authorRow, widthMeasureSpec, w, heightMeasureSpec, 0)
        h += HELPER.outerHeight(authorRow)
        // The description is measured against the full width with the buttons' width not deducted,
        // matching its full-width placement in onLayout.
        measureChildView(descriptionView, widthMeasureSpec, heightMeasureSpec)
        h += HELPER.outerHeight(descriptionView)
        // Height is the padding plus the outer heights of the four column children, and the
        // buttons' heights are not counted. Width is the spec size whatever its mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), h)
    }
}

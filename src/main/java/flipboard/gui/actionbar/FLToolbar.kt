/*
 * The app's toolbar. Besides the plain Toolbar it
 * - fans menu clicks out to every listener added with addMenuItemClickListener (first to return
 *   true wins),
 * - shows or hides, retitles and re-tints menu items by id,
 * - can hold a custom title view, a follow button and a personalize button for a section,
 * - binds the social actions of an item (flip, share, reader view) for detail screens,
 * - draws an optional divider along its bottom edge, and switches to a see-through "cover mode"
 *   with light icons over a section cover.
 * An inverted toolbar (app:inverted) is the dark one with light icons.
 */
package flipboard.gui.actionbar

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

open class FLToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle,
) : Toolbar(context, attrs, defStyleAttr) {

    private val menuItemClickListeners = mutableListOf<OnMenuItemClickListener>()
    private val inverted: Boolean
    private var dividerEnabled = false
    private val dividerPaint = Paint().apply { strokeWidth = resources.displayMetrics.density }
    private var coverMode = false
    private var savedBackground: Drawable? = null
    private var followButton: FollowButton? = null
    private var personalizeButton: ImageView? = null
    private var homeButton: ImageView? = null

    /** The partner whose content this toolbar's screen shows, if any (set by setHeaderOptions). */
    var partnerId: String? = null
        private set

    /** The custom title view set with setCustomTitleView, if any. */
    var titleView: View? = null
        private set

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar)
        inverted = a.getBoolean(R.styleable.FLToolbar_inverted, false)
        a.recycle()
        dividerPaint.color = themeColor(R.attr.dividerDefault, Color.LTGRAY)
        setWillNotDraw(false)
        super.setOnMenuItemClickListener { item -> dispatchMenuItemClick(item) }
    }

    private fun dispatchMenuItemClick(item: MenuItem): Boolean =
        menuItemClickListeners.toList().any { it.onMenuItemClick(item) }

    /** A listener set the plain way joins the others instead of replacing them. */
    override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener?) {
        if (listener != null) addMenuItemClickListener(listener)
    }

    fun addMenuItemClickListener(listener: OnMenuItemClickListener) {
        if (listener !in menuItemClickListeners) menuItemClickListeners.add(listener)
    }

    fun addOnMenuItemClickListener(listener: OnMenuItemClickListener) = addMenuItemClickListener(listener)

    fun removeMenuItemClickListener(listener: OnMenuItemClickListener) {
        menuItemClickListeners.remove(listener)
    }

    fun isInverted(): Boolean = inverted

    fun isNavigationEnabled(): Boolean = navigationIcon != null

    private fun activity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private fun themeColor(attr: Int, fallback: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) {
            if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
        } else {
            fallback
        }
    }

    private fun iconColor(): Int = if (inverted || coverMode) Color.WHITE else themeColor(R.attr.textPrimary, Color.DKGRAY)

    /** Tints the menu, overflow and navigation icons for this toolbar's look. */
    fun tintMenuIcons() {
        val color = iconColor()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.icon?.let { item.icon = tinted(it, color) }
        }
        overflowIcon?.let { overflowIcon = tinted(it, color) }
        navigationIcon?.let { navigationIcon = tinted(it, color) }
        personalizeButton?.setColorFilter(color)
    }

    private fun tinted(drawable: Drawable, color: Int): Drawable =
        DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }

    fun setMenuItemVisibility(itemId: Int, visible: Boolean) {
        menu.findItem(itemId)?.isVisible = visible
    }

    fun setMenuItemTitle(itemId: Int, title: CharSequence?) {
        menu.findItem(itemId)?.title = title
    }

    /** Shows or hides an item and, when shown, sets how it sits in the bar (MenuItem.SHOW_AS_ACTION_*). */
    fun setMenuActionVisibility(itemId: Int, visible: Boolean, showAsAction: Int) {
        val item = menu.findItem(itemId) ?: return
        item.isVisible = visible
        if (visible) item.setShowAsAction(showAsAction)
    }

    /**
     * Shows the menu ([showMenu]) or hides all of it; on a free-form page the density item is hidden;
     * the ids in [hiddenItemIds] are hidden too.
     */
    fun configureMenu(showMenu: Boolean, isFreeForm: Boolean, hiddenItemIds: IntArray?) {
        for (i in 0 until menu.size()) {
            if (!showMenu) menu.getItem(i).isVisible = false
        }
        if (isFreeForm) setMenuItemVisibility(R.id.section_item_prominence_override, false)
        hiddenItemIds?.forEach { setMenuItemVisibility(it, false) }
    }

    fun setDividerEnabled(enabled: Boolean) {
        if (dividerEnabled != enabled) {
            dividerEnabled = enabled
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerEnabled && !coverMode) {
            val y = height - dividerPaint.strokeWidth / 2
            canvas.drawLine(0f, y, width.toFloat(), y, dividerPaint)
        }
    }

    /** Replaces the plain title with the layout [layoutId]. */
    fun setCustomTitleView(layoutId: Int) {
        titleView?.let { removeView(it) }
        val view = LayoutInflater.from(context).inflate(layoutId, this, false)
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        titleView = view
    }

    /** Makes the title (the custom title view if there is one) show. */
    fun showTitleView() {
        titleView?.visibility = View.VISIBLE
    }

    /** Puts the section's title in the title view. */
    fun setupForSection(section: Section) {
        val titleText = titleView?.findViewById<View>(R.id.header_title)
        if (titleText is android.widget.TextView) {
            titleText.text = section.title
        } else if (titleView == null) {
            title = section.title
        }
    }

    /** See-through toolbar with light icons, for a page over a section cover. */
    fun setupCoverMode(section: Section, navFrom: String?) {
        if (!coverMode) {
            coverMode = true
            savedBackground = background
            setBackgroundColor(Color.TRANSPARENT)
        }
        followButton?.setInverted(true)
        tintMenuIcons()
        invalidate()
    }

    fun clearCoverMode() {
        if (coverMode) {
            coverMode = false
            background = savedBackground
            savedBackground = null
            followButton?.setInverted(inverted)
            tintMenuIcons()
            invalidate()
        }
    }

    /** Shows a follow button for [section] at the end of the bar. */
    fun showFollowButton(section: Section, navFrom: String?) {
        val button = followButton ?: FollowButton(context).also {
            it.id = R.id.follow_button
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
            followButton = it
        }
        button.setInverted(inverted || coverMode)
        if (navFrom != null) button.from = navFrom
        button.setSection(section)
        button.visibility = View.VISIBLE
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /** Shows a button that opens the personalization of [section]. */
    fun setupPersonalizeButton(section: Section) {
        val button = personalizeButton ?: ImageView(context).also {
            it.setImageResource(R.drawable.ic_personalize)
            it.contentDescription = context.getString(R.string.toolbar_personalize_button)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
            personalizeButton = it
        }
        button.setColorFilter(iconColor())
        button.setOnClickListener {
            val activity = activity() as? FlipboardActivity ?: return@setOnClickListener
            BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.personalize, "toolbar") { }
        }
        button.visibility = View.VISIBLE
    }

    fun hidePersonalizeButton() {
        personalizeButton?.visibility = View.GONE
    }

    /**
     * Detail screens: [showBack] gives the bar a back arrow; [showHome] (the screen was opened from
     * outside the app) adds a button that opens the app's home; [partnerId] names the partner whose
     * content shows.
     */
    fun setHeaderOptions(showBack: Boolean, showHome: Boolean, partnerId: String?) {
        this.partnerId = partnerId
        if (showBack) {
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description)
            setNavigationOnClickListener { (activity() as? FlipboardActivity)?.goBack() ?: activity()?.finish() }
        } else {
            navigationIcon = null
        }
        if (showHome) {
            val button = homeButton ?: ImageView(context).also {
                it.setImageResource(R.mipmap.fl_app_icon)
                it.contentDescription = context.getString(R.string.toolbar_home_button)
                addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
                homeButton = it
            }
            button.setOnClickListener {
                val activity = activity() as? FlipboardActivity ?: return@setOnClickListener
                activity.openIntentAndFinish(activity.createHomeIntent("toolbar"))
            }
            button.visibility = View.VISIBLE
        } else {
            homeButton?.visibility = View.GONE
        }
    }

    /**
     * Detail screens: puts the item's actions in the menu. Flip shows when [showFlip]; share when the
     * item's link can be shared; the reader-view switch for articles (not for [isVideo] items).
     */
    fun bindSocialActions(section: Section?, item: FeedItem, isVideo: Boolean, feedItem: FeedItem, navFrom: String?, showFlip: Boolean) {
        if (menu.findItem(R.id.menu_share_system) == null) {
            inflateMenu(R.menu.fl_toolbar_item_actions)
        }
        setMenuItemVisibility(R.id.menu_flip, showFlip && section != null)
        setMenuItemVisibility(R.id.menu_share_system, item.canShareUrl() || feedItem.canShareUrl())
        setMenuItemVisibility(R.id.menu_reader_view_mode, !isVideo)
        tintMenuIcons()
    }
}

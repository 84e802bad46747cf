/*
 * Builds a bottom sheet dialog whose body is one container of rows appended in call order: action
 * items, custom views, dividers, headers and a loading spinner. Each add method returns the sheet
 * so calls can be chained before show(). An action counter gates show(): action items, custom
 * views and the spinner raise it, but dividers and headers do not. Tapping an action item runs its
 * listener and then, by default, dismisses the dialog.
 */
package app.ads2

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.NonNull
import androidx.annotation.StringRes
import app.util2.AndroidUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R
import flipboard.gui.lazyDimensionPixelSize

/**
 * This class provides a way to create a material bottom sheet and add either preset action items or
 * custom views.
 */
class ActionSheet(private val context: Context) {
    private val dialog: BottomSheetDialog
    private val contentView: ViewGroup
    private val contentContainer: ViewGroup
    private val dividerHeight by context.lazyDimensionPixelSize(R.dimen.item_divider_thickness)
    private val dividerMargin by context.lazyDimensionPixelSize(R.dimen.item_space_overflow)
    private val dividerColor: Int
    private val doneButton: View
    /**
     * Title and icon defaults both resolve the textPrimary theme attribute. Descriptions also fall
     * back to the title default, so all three match unless overridden.
     */
    private val defaultTitleColor = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
    private val defaultIconColor = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
    /**
     * Non-null only while setLoading(true) is in effect. It also stops setLoading from adding or
     * removing the spinner twice.
     */
    private var loadingView: BusyFrameLayout? = null

    /**
     * Tracks how many actions have been added to the action sheet. If the action count is less than
     * 1, the action sheet will not be displayed.
     */
    private var actionCount = 0
    init {
        dialog = BottomSheetDialog(context)
        dividerColor = AndroidUtils.resolveThemeColor(context, R.attr.dividerDefault)
        // Inflated with a null parent because show() later hands it to the dialog. The casts fail
        // at construction if the layout root or the content id is not a ViewGroup.
        val personalizationView = LayoutInflater.from(context).inflate(
                R.layout.bottom_sheet_content_view, null)
        contentView = personalizationView as ViewGroup
        contentContainer = contentView.findViewById(R.id.bottom_sheet_content_view) as ViewGroup
        doneButton = contentView.findViewById(R.id.bottom_sheet_done_button)
    }

    /**
     * Adds an item to the action sheet, given a title, optional desc, and optional icon.
     *
     * @param titleResId the res id for the main title text to use for the new action item
     * @param descResId the res id for the secondary desc text to use for the new action item
     * @param titleColorResId the color res id for the main title text to use for the new action item
     * @param descColorResId the color res id for the secondary desc text to use for the new action item
     * @param iconResId the drawable resource id of the icon to use for the new action item
     * @param iconBadgeUrl the badge url to show on the new action item icon
     * @param onActionClickListener additional functionality that should occur when the new action
     *        item is tapped
     */
    @NonNull
    fun addActionResId(@StringRes titleResId: Int,
                       @StringRes descResId: Int = 0,
                       @ColorRes titleColorResId: Int = 0,
                       @ColorRes descColorResId: Int = 0,
                       @DrawableRes iconResId: Int = 0,
                       @ColorRes iconTintResId: Int = 0,
                       iconBadgeUrl: String? = null,
                       selected: Boolean = false,
                       titleCompoundDrawable: Drawable? = null,
                       dismissOnClick: Boolean = true,
                       onActionClickListener: (ActionListItemViewHolder) -> Unit
                       ): ActionSheet {
        // A zero title id adds nothing and returns the sheet unchanged. For the other ids, zero
        // selects a default: no description, no icon, the theme title color for both texts, and
        // the theme icon color for the tint.
        if (titleResId != 0) {
            val title = context.resources.getString(titleResId)
            val desc = if (descResId != 0) context.resources.getString(descResId) else null
            val titleColor = if (titleColorResId != 0) AndroidUtils.getColorById(context, titleColorResId) else defaultTitleColor
            val descColor = if (descColorResId != 0) AndroidUtils.getColorById(context, descColorResId) else defaultTitleColor
            val iconDrawable = if (iconResId != 0) AndroidUtils.getDrawableById(context, iconResId) else null
            // The tint falls back to a color rather than null, so icons added through this method
            // are always tinted. Only addAction with a null tint keeps an icon's own colors.
            val iconTint = if (iconTintResId != 0) AndroidUtils.getColorById(context, iconTintResId) else defaultIconColor

            return addAction(title, desc, titleColor, descColor, iconDrawable, iconTint,
                    iconBadgeUrl, selected, titleCompoundDrawable, dismissOnClick, onActionClickListener)
        }
        return this
    }

    /**
     * Adds an item to the action sheet, given a title, optional desc, and optional icon.

     * @param title the main title text to use for the new action item
     * @param description the secondary desc text to use for the new action item
     * @param iconDrawable the drawable to use for the new action item
     * @param selected true to show "selected" icon, false to hide it
     * @param onActionClickListener additional functionality that should occur when the new action
     *        item is tapped
     */
    @NonNull
    fun addAction(@NonNull title: CharSequence,
                  description: CharSequence? = null,
                  @ColorInt titleColor: Int = defaultTitleColor,
                  @ColorInt descriptionColor: Int = defaultTitleColor,
                  iconDrawable: Drawable? = null,
                  @ColorInt iconTintColor: Int? = defaultIconColor,
                  iconBadgeUrl: String? = null,
                  selected: Boolean = false,
                  titleCompoundDrawable: Drawable? = null,
                  dismissOnClick: Boolean = true,
                  onActionClickListener: (ActionListItemViewHolder) -> Unit
                  ): ActionSheet {
        // Blank titles, including whitespace-only ones, add nothing and leave actionCount
        // unchanged.
        if (title.isBlank()) {
            return this
        }

        val actionItemViewHolder = ActionListItemViewHolder(contentContainer)
        // The click goes through onActionItemClick, so the caller's listener always runs before
        // the optional dismiss.
        actionItemViewHolder.itemView.setOnClickListener { view ->
            onActionItemClick(onActionClickListener, actionItemViewHolder, dismissOnClick, this, view) }

        actionItemViewHolder.titleView.text = title
        actionItemViewHolder.titleView.setTextColor(titleColor)
        AndroidUtils.setTextOrHide(actionItemViewHolder.descriptionView, description)
        actionItemViewHolder.descriptionView.setTextColor(descriptionColor)
        titleCompoundDrawable?.let { compoundDrawable ->
            actionItemViewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, compoundDrawable, null)
            actionItemViewHolder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.item_space_small)
        }
        AndroidUtils.setImageOrHide(actionItemViewHolder.iconView, iconDrawable)
        // A null tint keeps the icon's own colors; any other value replaces them through a color
        // filter.
        iconTintColor?.let { tintColor ->
            actionItemViewHolder.iconView.setColorFilter(tintColor)
        }

        if (iconBadgeUrl != null) {
            actionItemViewHolder.badgeView.setBadgeUrl(iconBadgeUrl)
            actionItemViewHolder.badgeView.visibility = View.VISIBLE
        } else {
            actionItemViewHolder.badgeView.visibility = View.GONE
        }

        actionItemViewHolder.selectedIconView.visibility = if (selected) View.VISIBLE else View.GONE

        // The row is attached and counted only here, after it is fully configured.
        contentContainer.addView(actionItemViewHolder.itemView)
        actionCount++
        return this
    }

    @NonNull
    fun addView(@NonNull view: View): ActionSheet {
        // Custom views count as actions, so a sheet holding a single custom view can still be
        // shown.
        contentContainer.addView(view)
        actionCount++
        return this
    }

    @NonNull
    fun addDivider(@ColorRes dividerColorResId: Int = 0): ActionSheet {
        // A zero color id uses the theme dividerDefault color. The divider is dividerHeight pixels
        // tall and spans the container width minus dividerMargin on each side.
        val divider = View(context)
        val dividerBackground = if (dividerColorResId != 0) AndroidUtils.getColorById(context, dividerColorResId) else dividerColor
        divider.setBackgroundColor(dividerBackground)
        val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
        layoutParams.leftMargin = dividerMargin
        layoutParams.rightMargin = dividerMargin
        contentContainer.addView(divider, layoutParams)
        return this
    }

    /**
     * Add a section header to the action sheet.
     */
    @NonNull
    fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflated against the container so the layout's own params apply, then attached by hand.
        // The cast fails if the layout root is not a TextView.
        val headerTextView = LayoutInflater.from(context).inflate(R.layout.action_list_header, contentContainer, false) as TextView
        headerTextView.text = headerText
        contentContainer.addView(headerTextView)

        return this
    }

    fun addInfoHeaderResId(@StringRes stringResId: Int) : ActionSheet {
        // Resolves the string, then defers to addInfoHeader, which, like addHeader, does not raise
        // actionCount.
        val headerText = contentContainer.context.resources.getString(stringResId)
        return addInfoHeader(headerText)
    }

    @NonNull
    fun addInfoHeader(headerText: CharSequence): ActionSheet {
        val headerTextView = LayoutInflater.from(context).inflate(R.layout.action_list_info_header, contentContainer, false) as TextView
        headerTextView.text = headerText
        contentContainer.addView(headerTextView)

        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Returns the view unattached but with params for the container. The caller must pass it to
     * addView for it to appear and count as an action.
     */
    fun inflateLayout(@LayoutRes layoutResId: Int): View {
        return LayoutInflater.from(context).inflate(layoutResId, contentContainer, false)
    }

    /**
     * Repeating the same flag changes nothing. The spinner counts as an action: on an empty sheet,
     * setLoading(true) raises actionCount from 0 to 1 so show() will open it, and
     * setLoading(false) drops it back to 0.
     */
    fun setLoading(showLoading: Boolean): ActionSheet {
        if (showLoading && loadingView == null) {
            val loading = BusyFrameLayout(context)
            contentContainer.addView(loading)
            actionCount++
            loadingView = loading
        } else if (!showLoading && loadingView != null) {
            contentContainer.removeView(loadingView)
            actionCount--
            loadingView = null
        }
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    fun show() {
        // With no counted rows, the call logs an IllegalStateException and returns without showing
        // anything.
        if (actionCount < 1) {
            ErrorLogger.logException(IllegalStateException("Must add at least one action."),
                    "Displaying action sheet with zero actions")
            return
        }

        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Adds an item: a title, an optional subtitle, an icon given as drawable or resource (tinted
     * with [iconColorRes] when set) and a service badge loaded from [iconUrl].
     */
    fun addItem(title: CharSequence,
                subtitle: CharSequence? = null,
                @ColorInt subtitleColor: Int = defaultTitleColor,
                icon: Drawable? = null,
                @DrawableRes iconRes: Int = 0,
                @ColorRes iconColorRes: Int = 0,
                iconUrl: String? = null,
                dismissOnClick: Boolean = true,
                onClicked: (ActionListItemViewHolder) -> Unit): ActionSheet {
        val iconDrawable = icon ?: if (iconRes != 0) AndroidUtils.getDrawableById(context, iconRes) else null
        val iconTint = if (iconColorRes != 0) AndroidUtils.getColorById(context, iconColorRes) else defaultIconColor
        return addAction(title, subtitle, defaultTitleColor, subtitleColor, iconDrawable, iconTint,
                iconUrl, false, null, dismissOnClick, onClicked)
    }

    fun addItem(@StringRes titleRes: Int,
                subtitle: CharSequence? = null,
                @ColorInt subtitleColor: Int = defaultTitleColor,
                icon: Drawable? = null,
                @DrawableRes iconRes: Int = 0,
                @ColorRes iconColorRes: Int = 0,
                iconUrl: String? = null,
                dismissOnClick: Boolean = true,
                onClicked: (ActionListItemViewHolder) -> Unit): ActionSheet =
            addItem(context.getString(titleRes), subtitle, subtitleColor, icon, iconRes, iconColorRes, iconUrl, dismissOnClick, onClicked)

    /** Shows [title] as the header of the sheet. */
    fun setTitle(title: CharSequence): ActionSheet = addHeader(title)

    fun setTitle(@StringRes titleRes: Int): ActionSheet = addHeader(context.getString(titleRes))

    /** Shows the done button, which runs [onClick]. */
    fun setFooterClickListener(onClick: (View) -> Unit) {
        setConfirmClickListener(View.OnClickListener { onClick(it) })
    }

    fun setOnCancel(onCancel: () -> Unit) {
        setOnCancelListener { onCancel() }
    }

    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        // Only this method shows the done button and installs the show listener. Sheets without a
        // confirm listener therefore open at the behavior's default state rather than fully
        // expanded, and a later call replaces both listeners.
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        // Expand the sheet fully once it is shown
        dialog.setOnShowListener { onDialogShow(this, it) }

    }

    companion object {
        /**
         * Runs the item's listener with its own holder first, then dismisses if the item was added
         * with dismissOnClick; the clicked view is not used.
         */
        private fun onActionItemClick(onActionClickListener: (ActionListItemViewHolder) -> Unit,
                                      actionItemViewHolder: ActionListItemViewHolder,
                                      dismissOnClick: Boolean,
                                      actionSheet: ActionSheet,
                                      ignored: View?) {
            onActionClickListener.invoke(actionItemViewHolder)
            if (dismissOnClick) {
                actionSheet.dialog.dismiss()
            }
        }

        private fun onDialogShow(actionSheet: ActionSheet, ignored: DialogInterface?) {
            val dialog = actionSheet.dialog
            val behavior = dialog.behavior
            // STATE_EXPANDED opens the sheet at full height instead of its peek height.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }

}

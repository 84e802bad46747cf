/*
 * Builds a bottom-sheet dialog with a title, description and up to two action buttons, all placed
 * in one EduSheetView. The constructor is private, so create or createFromResources is the only
 * entry point. These fill in the texts, attach the content view and set the dismiss options. The
 * returned builder then adds actions and a dismiss callback by changing that same view, and show
 * displays it.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import app.util2.setTextOrHide

/**
 * Builder for creating dialogs that contain a title, description and 1-2 optional action buttons.
 * Uses an EduSheetView to recreate the edu sheet as a dialog.
 *
 * <Note> This rebuilds the entire edu sheet view every time this object is instantiated.
 */
class DialogBuilder private constructor(private val activity: Activity) {

    /**
     * The dialog and content view are created once per builder instance and reused by every
     * setter.
     */
    private val dialog = SwipeDismissBottomSheetDialog(activity)
    private val contentView = EduSheetView(activity)

    /**
     * This replaces any dismiss listener set earlier, so only the last callback runs.
     */
    fun setOnDismissAction(onDismiss: () -> Unit) = apply {
        dialog.setOnDismissListener { onDismiss() }
    }

    /**
     * Resolves the string and delegates. The click callback defaults to doing nothing, so a button
     * that only closes the dialog needs no callback.
     */
    fun setPrimaryActionResId(@StringRes primaryActionRes: Int, onPrimaryActionClick: () -> Unit = {}) =
        setPrimaryActionText(activity.getString(primaryActionRes), onPrimaryActionClick)

    fun setPrimaryActionText(actionPrimaryText: CharSequence, onPrimaryActionClick: () -> Unit) = apply {
        // Buttons become visible only when an action is set, which lets a dialog have zero, one or
        // two buttons.
        contentView.actionButtonPrimary.visibility = View.VISIBLE
        contentView.actionButtonPrimary.setText(actionPrimaryText)
        contentView.actionButtonPrimary.setOnClickListener {
            // Dismissal comes before the callback, so the dialog closes even if the callback
            // throws.
            dialog.dismiss()
            onPrimaryActionClick()
        }
    }

    fun setSecondaryActionResId(@StringRes secondaryActionRes: Int, onSecondaryActionClick: () -> Unit = {}) =
        setSecondaryActionText(activity.getString(secondaryActionRes), onSecondaryActionClick)

    fun setSecondaryActionText(actionSecondaryText: CharSequence, onSecondaryActionClick: () -> Unit = {}) = apply {
        contentView.actionButtonSecondary.visibility = View.VISIBLE
        contentView.actionButtonSecondary.setText(actionSecondaryText)
        contentView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
    }

    fun setOnDismiss(onDismiss: () -> Unit) = setOnDismissAction(onDismiss)

    fun setPositiveButton(@StringRes textRes: Int, onClick: () -> Unit = {}) = setPrimaryActionResId(textRes, onClick)

    fun setNegativeButton(@StringRes textRes: Int, onClick: () -> Unit = {}) = setSecondaryActionResId(textRes, onClick)

    fun addAcceptButton(text: CharSequence, onClick: () -> Unit) = setPrimaryActionText(text, onClick)

    fun addCloseButton(text: CharSequence, onClick: () -> Unit = {}) = setSecondaryActionText(text, onClick)

    /** Adds a hint line under the description. */
    fun setHint(@StringRes hintRes: Int) = apply {
        val description = contentView.descriptionTextView
        val hint = activity.getString(hintRes)
        description.text = if (description.text.isNullOrEmpty()) hint else "${description.text}\n\n$hint"
        description.visibility = View.VISIBLE
    }

    fun show() {
        // Skips showing for a finishing activity, because its window can no longer host a dialog.
        // The request is silently dropped.
        if (!activity.isFinishing)
            dialog.show()
    }

    /**
     * Both factories take the same options; createFromResources only resolves its string ids
     * before delegating to create.
     */
    companion object {
        /**
         * @param swipeDismissable true if the dialog supports swipe to dismiss, false otherwise
         * @param cancelable set false if tapping the outside should not cancel the dialog. default is true
         * @param enableClickableLinks set true if the descriptionTextView should have enabled links
         */
        fun createFromResources(
            activity: Activity,
            @StringRes titleResId: Int,
            @StringRes descriptionResId: Int,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false,
        ) = create(
            activity,
            activity.getString(titleResId),
            activity.getString(descriptionResId),
            swipeDismissable,
            cancelable,
            enableClickableLinks
        )

        /**
         * @param swipeDismissable true if the dialog supports swipe to dismiss, false otherwise
         * @param cancelable set false if tapping the outside should not cancel the dialog. default is true
         * @param enableClickableLinks set true if the descriptionTextView should have enabled links
         */
        fun create(
            activity: Activity,
            titleText: CharSequence?,
            descriptionText: CharSequence?,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false,
        ) = DialogBuilder(activity).apply {
            // Title and description are passed as given, null included, to setTextOrHide.
            setTextOrHide(contentView.titleTextView, titleText)
            setTextOrHide(contentView.descriptionTextView, descriptionText)
            if (enableClickableLinks)
                // LinkMovementMethod makes link spans in the description respond to taps.
                contentView.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            // The view is attached before the action setters run, and it stays the same object, so
            // later button changes still show up in the dialog.
            dialog.setContentView(contentView)
            dialog.setSwipeDismissable(swipeDismissable)
            // Setting cancelable to false stops both back-press and outside-tap cancellation.
            // Swipe dismissal is controlled separately by the line above.
            dialog.setCancelable(cancelable)
        }
    }

}

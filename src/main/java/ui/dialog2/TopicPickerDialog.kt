/*
 * Shows a dialog where the user picks topics from a scrolling grid held in a TopicPickerView. At
 * first the dialog holds either an indeterminate spinner or the picker, and updateContent swaps in
 * the picker once the choices arrive. The builder collects text, listeners and choice settings,
 * then applies them to a fresh dialog in build. A tap on the positive or negative button closes
 * the dialog before its listener runs. The dismiss callback then reports the full list, the
 * selection, whether the positive path was taken, and whether the spinner had been replaced.
 */
package ui.dialog2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import app.util2.AndroidUtils
import flipboard.model.TopicInfo

/**
 * An alert dialog that presents a title, a message, a horizontally scrolling grid of topic choices
 * and two text buttons.
 */
class TopicPickerDialog private constructor(
    context: Context, private var showLoadingSpinner: Boolean,
    private val positiveListener: View.OnClickListener,
    private val negativeListener: View.OnClickListener,
    private val dismissListener: TopicPickerListener?,
    private val contentView: TopicPickerView
): AlertDialog(context) {

    private val progressBar: ProgressBar = ProgressBar(context).apply {
        isIndeterminate = true
    }
    /**
     * Becomes true only on the positive path and is reported to the dismiss listener.
     */
    private var confirmed = false

    /**
     * The button click handlers are wired here, while the constructor is still running, and
     * setChoicesListener may replace the positive one later.
     */
    init {
        if (showLoadingSpinner) {
            setView(progressBar)
        } else {
            setView(contentView)
        }

        contentView.positiveButton.setOnClickListener(::onPositiveClick)
        contentView.negativeButton.setOnClickListener(::onNegativeClick)
        setOnDismissListener(::onDialogDismiss)
    }

    /**
     * The flag is set before dismiss, so the dismiss callback sees confirmed as true.
     */
    private fun onPositiveClick(v: View) {
        confirmed = true
        dismiss()
        positiveListener.onClick(v)
    }

    private fun onNegativeClick(v: View) {
        dismiss()
        negativeListener.onClick(v)
    }

    /**
     * The last argument is true once updateContent has run, or when no spinner was requested.
     */
    private fun onDialogDismiss(di: DialogInterface) {
        dismissListener?.onDismissed(
            contentView.getSectionList(),
            contentView.getUserSelectedChoices(),
            confirmed,
            !showLoadingSpinner
        )
    }

    /**
     * Runs the same steps as onPositiveClick, and then passes the selection to the choices
     * callback.
     */
    private fun onChoicesConfirmed(choicesListener: (selection: Set<TopicInfo>) -> Unit, v: View) {
        confirmed = true
        dismiss()
        positiveListener.onClick(v)
        choicesListener(contentView.getUserSelectedChoices())
    }

    fun setAutoSelectFirstChoice(autoSelectFirst: Boolean) {
        contentView.recyclerAdapter.autoSelectFirst = autoSelectFirst
    }

    fun setChoiceLimit(max: Int) {
        contentView.recyclerAdapter.maxSelection = max
    }

    /**
     * Filling in the choices also swaps out the spinner, so no separate updateContent call is
     * needed.
     */
    fun setChoices(choices: List<TopicInfo>) {
        contentView.showChoices(choices)
        updateContent()
    }

    fun setChoicesListener(choicesListener: (selection: Set<TopicInfo>) -> Unit) {
        // This replaces the handler set in init, and the new one still calls positiveListener.
        contentView.positiveButton.setOnClickListener { onChoicesConfirmed(choicesListener, it) }
    }

    fun setLimitReachedListener(limitReachedCallback: (String) -> Unit) {
        contentView.recyclerAdapter.maxSelectionReached = limitReachedCallback
    }

    /**
     * Shows the content view in place of the loading spinner.
     */
    fun updateContent() {
        // If the dialog is already on screen, setContentView replaces the spinner in place.
        // Otherwise setView sets the picker as the view to use when the dialog is shown.
        if (!showLoadingSpinner) return
        showLoadingSpinner = false
        if (isShowing) {
            setContentView(contentView)
        } else {
            setView(contentView)
        }
    }

    fun setMessageText(messageText: String) {
        contentView.messageTextView.text = messageText
    }

    fun setTitleText(titleText: String) {
        contentView.titleTextView.text = titleText
    }

    /**
     * Builder for a [TopicPickerDialog].
     */
    class TopicPickerDialogBuilder {

        private val context: Context
        private val showLoadingSpinner: Boolean
        private val title: String
        private val message: String
        private val positiveButtonText: String
        private val negativeButtonText: String?
        private val positiveListener: View.OnClickListener
        private val negativeListener: View.OnClickListener

        private val dismissListener: TopicPickerListener?

        private var choices: List<TopicInfo>? = null
        /**
         * The optional settings stay null or false unless a with-method sets them, and build
         * applies only the ones that are set.
         */
        private var choicesListener: ((selection: Set<TopicInfo>) -> Unit)? = null
        private var autoSelectFirstChoice: Boolean = false
        private var choiceLimit: Int? = null
        private var limitReachedListener: ((String) -> Unit)? = null

        /**
         * Creates a builder for a dialog with a title, a message and two buttons.
         * @param showLoadingSpinner Displays a loading spinner in place of the contents of the dialog
         * until the content is shown with [TopicPickerDialog.updateContent].
         */
        constructor(
            context: Context,
            showLoadingSpinner: Boolean,
            title: String,
            message: String,
            positiveButtonText: String,
            negativeButtonText: String?,
            positiveButtonClickListener: View.OnClickListener,
            negativeButtonClickListener: View.OnClickListener,
            dismissListener: TopicPickerListener?) {

            this.context = context
            this.showLoadingSpinner = showLoadingSpinner
            this.title = title
            this.message = message
            this.positiveButtonText = positiveButtonText
            this.negativeButtonText = negativeButtonText
            positiveListener = positiveButtonClickListener
            negativeListener = negativeButtonClickListener

            this.dismissListener = dismissListener
        }

        /**
         * Turns the resource ids into strings with the context. A null negative id stays null and
         * is not looked up.
         */
        constructor(
            context: Context, showLoadingSpinner: Boolean,
            titleRes: Int,
            messageRes: Int,
            positiveButtonTextRes: Int,
            negativeButtonTextRes: Int?,
            positiveButtonClickListener: View.OnClickListener,
            negativeButtonClickListener: View.OnClickListener,
            dismissListener: TopicPickerListener?): this(context, showLoadingSpinner,
                                                            context.getString(titleRes),
                                                            context.getString(messageRes),
                                                            context.getString(positiveButtonTextRes),
                                                            negativeButtonTextRes?.let { context.getString(it) },
                                                            positiveButtonClickListener,
                                                            negativeButtonClickListener,
                                                            dismissListener)

        fun withChoices(choices: List<TopicInfo>): TopicPickerDialogBuilder {
            this.choices = choices
            return this
        }

        fun withAutoSelectFirstChoice(autoSelectFirstChoice: Boolean): TopicPickerDialogBuilder {
            this.autoSelectFirstChoice = autoSelectFirstChoice
            return this
        }

        fun withChoiceLimit(choiceLimit: Int): TopicPickerDialogBuilder {
            this.choiceLimit = choiceLimit
            return this
        }

        fun withChoicesListener(choicesListener: (selection: Set<TopicInfo>) -> Unit): TopicPickerDialogBuilder {
            this.choicesListener = choicesListener
            return this
        }

        fun withLimitReachedListener(limitReachedCallback: (String) -> Unit): TopicPickerDialogBuilder {
            this.limitReachedListener = limitReachedCallback
            return this
        }

        fun build(): TopicPickerDialog {
            val contentView = TopicPickerView(context).apply {
                titleTextView.text = title
                messageTextView.text = message
                positiveButton.text = positiveButtonText
                // The negative text may be null and is passed to AndroidUtils.setTextOrHide as is.
                AndroidUtils.setTextOrHide(negativeButton, negativeButtonText)
            }

            val dialog = TopicPickerDialog(context, showLoadingSpinner,
                    positiveListener, negativeListener, dismissListener, contentView).apply {
                // When choices are given here, setChoices runs updateContent, so even a spinner
                // dialog opens with the picker.
                choices?.let { setChoices(it) }
                choicesListener?.let { setChoicesListener(it) }
                setAutoSelectFirstChoice(autoSelectFirstChoice)
                choiceLimit?.let { setChoiceLimit(it) }
                limitReachedListener?.let { setLimitReachedListener(it) }
            }

            return dialog
        }

        /**
         * Every call builds and shows a new dialog from the same settings.
         */
        fun show(): Unit = build().show()
    }

    /**
     * Called when the dialog is dismissed, with the same four values onDialogDismiss reads from
     * the picker view.
     */
    interface TopicPickerListener {
        fun onDismissed(choices: List<TopicInfo>, selection: Set<TopicInfo>, confirmed: Boolean, notLoading: Boolean)
    }
}

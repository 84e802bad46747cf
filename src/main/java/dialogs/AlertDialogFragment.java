/*
 * An alert dialog kept in a fragment: title, message, up to three buttons, an optional list (plain,
 * or single choice when a checked index is given) and an optional custom view. Texts are given as
 * strings or string resources and read when the dialog is built. What the user does goes to the
 * DialogCallback; buttons and plain list items close the dialog, a single-choice list leaves that
 * to the callback.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dialog.DialogCallback;

public class AlertDialogFragment extends BaseDialogFragment {
    private CharSequence title;
    private int titleRes;
    private CharSequence message;
    private int messageRes;
    private CharSequence positiveButtonText;
    private int positiveButtonRes;
    private CharSequence negativeButtonText;
    private int negativeButtonRes;
    private CharSequence neutralButtonText;
    private int neutralButtonRes;
    private CharSequence[] items;
    /**
     * -1 means no item is checked; setSingleChoiceItems clamps any lower value to -1.
     */
    private int checkedItem = -1;
    /**
     * Chooses between a single-choice list and a plain list when onCreateDialog builds the dialog.
     */
    private boolean singleChoice;
    private View customView;
    private DialogCallback callback;
    /**
     * Starts true, so a tap outside cancels the dialog unless it is turned off before the dialog
     * is built.
     */
    private boolean canceledOnTouchOutside = true;

    /**
     * Literal text wins over the resource, and a resource id of 0 counts as unset. For example,
     * title "Hi" with titleRes 5 gives "Hi", and null with 0 gives null, so onCreateDialog leaves
     * that part out. getText resolves through the attached context, so this runs only from
     * onCreateDialog.
     */
    private CharSequence text(CharSequence text, int res) {
        if (text != null) {
            return text;
        }
        return res != 0 ? getText(res) : null;
    }

    // Title

    public CharSequence getTitle() {
        // Returns only a literal title; a title set by resource comes back as null here and is
        // read with getTitleRes.
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * An int argument always means a string resource; setTitle(0) clears both fields, so no title
     * is shown.
     */
    public void setTitle(int titleRes) {
        setTitleRes(titleRes);
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        // The literal is cleared because text() prefers it and would otherwise hide the new
        // resource title.
        this.title = null;
        this.titleRes = titleRes;
    }

    public void setTitleResId(int titleRes) {
        setTitleRes(titleRes);
    }

    public void setTitleResource(int titleRes) {
        setTitleRes(titleRes);
    }

    public void setTitleId(int titleRes) {
        setTitleRes(titleRes);
    }

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    // Message

    public CharSequence getMessage() {
        return message;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    /**
     * Like the title, the int overloads of the message setters all end in setMessageRes.
     */
    public void setMessage(int messageRes) {
        setMessageRes(messageRes);
    }

    public int getMessageRes() {
        return messageRes;
    }

    public void setMessageRes(int messageRes) {
        this.message = null;
        this.messageRes = messageRes;
    }

    public void setMessageId(int messageRes) {
        setMessageRes(messageRes);
    }

    /**
     * Returns the same field as getMessage, so a message set by resource reads as null.
     */
    public CharSequence getMessageText() {
        return message;
    }

    public void setMessageText(CharSequence message) {
        setMessage(message);
    }

    public void setMessageText(int messageRes) {
        setMessageRes(messageRes);
    }

    // Positive button

    public CharSequence getPositiveButtonText() {
        return positiveButtonText;
    }

    /**
     * The resource id is left as it is. Passing null later brings back a text set earlier by
     * resource.
     */
    public void setPositiveButtonText(CharSequence text) {
        this.positiveButtonText = text;
    }

    public void setPositiveButtonText(int textRes) {
        setPositiveButtonRes(textRes);
    }

    public void setPositiveButton(CharSequence text) {
        setPositiveButtonText(text);
    }

    /**
     * A text of null with a resource of 0 leaves the positive button out of the dialog.
     */
    public void setPositiveButton(int textRes) {
        setPositiveButtonRes(textRes);
    }

    public int getPositiveButtonRes() {
        return positiveButtonRes;
    }

    public void setPositiveButtonRes(int textRes) {
        // Cleared for the same reason as the title: otherwise the literal would keep winning in
        // text().
        this.positiveButtonText = null;
        this.positiveButtonRes = textRes;
    }

    public void setPositiveButtonResId(int textRes) {
        setPositiveButtonRes(textRes);
    }

    public void setPositiveButtonResource(int textRes) {
        setPositiveButtonRes(textRes);
    }

    // Negative button

    public CharSequence getNegativeButtonText() {
        return negativeButtonText;
    }

    public void setNegativeButtonText(CharSequence text) {
        this.negativeButtonText = text;
    }

    public void setNegativeButtonText(int textRes) {
        setNegativeButtonRes(textRes);
    }

    public void setNegativeButton(CharSequence text) {
        setNegativeButtonText(text);
    }

    public void setNegativeButton(int textRes) {
        setNegativeButtonRes(textRes);
    }

    public int getNegativeButtonRes() {
        return negativeButtonRes;
    }

    public void setNegativeButtonRes(int textRes) {
        // Follows the same rule: a resource id replaces any literal negative text.
        this.negativeButtonText = null;
        this.negativeButtonRes = textRes;
    }

    public void setNegativeButtonResId(int textRes) {
        setNegativeButtonRes(textRes);
    }

    public void setNegativeButtonResource(int textRes) {
        setNegativeButtonRes(textRes);
    }

    // Neutral button

    public CharSequence getNeutralButtonText() {
        return neutralButtonText;
    }

    public void setNeutralButtonText(CharSequence text) {
        this.neutralButtonText = text;
    }

    public void setNeutralButtonText(int textRes) {
        setNeutralButtonRes(textRes);
    }

    public void setNeutralButton(CharSequence text) {
        setNeutralButtonText(text);
    }

    public void setNeutralButton(int textRes) {
        setNeutralButtonRes(textRes);
    }

    public int getNeutralButtonRes() {
        return neutralButtonRes;
    }

    public void setNeutralButtonRes(int textRes) {
        // A neutral button appears only if this or setNeutralButtonText leaves a text to resolve.
        this.neutralButtonText = null;
        this.neutralButtonRes = textRes;
    }

    // List

    public CharSequence[] getItems() {
        // Returns the array that was set, not a copy.
        return items;
    }

    /** A plain list: tapping an item reports it and closes the dialog. */
    public void setItems(CharSequence[] items) {
        this.items = items;
        // Resetting these two fields keeps a single-choice setting made earlier from carrying over
        // into a plain list.
        this.checkedItem = -1;
        this.singleChoice = false;
    }

    /** A single-choice list with [checkedItem] checked (-1 for none). */
    public void setItems(CharSequence[] items, int checkedItem) {
        // The two-argument form always makes a single-choice list, even when checkedItem is -1.
        setSingleChoiceItems(items, checkedItem);
    }

    public void setSingleChoiceItems(CharSequence[] items, int checkedItem) {
        this.items = items;
        // For example, -5 becomes -1 (nothing checked). An index past the end of the array is not
        // checked here.
        this.checkedItem = Math.max(checkedItem, -1);
        this.singleChoice = true;
    }

    // Custom view and callback

    public void setCustomView(View view) {
        // Holds the view itself; onCreateDialog detaches it from any old parent before using it.
        this.customView = view;
    }

    public DialogCallback getCallback() {
        return callback;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * These alias setters all write the one callback field, so the last call wins.
     */
    public void setCallbacks(DialogCallback callback) {
        setCallback(callback);
    }

    public void setDialogCallback(DialogCallback callback) {
        setCallback(callback);
    }

    public void setListener(DialogCallback callback) {
        setCallback(callback);
    }

    /**
     * Despite the name, it replaces the whole callback, so every event goes to it, not just the
     * positive button.
     */
    public void setPositiveAction(DialogCallback callback) {
        setCallback(callback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireContext throws when the fragment is not attached; the framework calls
        // onCreateDialog only for an attached fragment.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        CharSequence titleText = text(title, titleRes);
        if (titleText != null) {
            builder.setTitle(titleText);
        }
        CharSequence messageText = text(message, messageRes);
        if (messageText != null) {
            builder.setMessage(messageText);
        }
        CharSequence positive = text(positiveButtonText, positiveButtonRes);
        if (positive != null) {
            // The button closes the dialog after this listener runs, so onPositiveButtonClicked is
            // followed by onDismiss.
            builder.setPositiveButton(positive, (d, which) -> {
                // The callback field is read when the user taps, so a callback set after the
                // dialog was built is still called.
                if (callback != null) {
                    callback.onPositiveButtonClicked(this);
                }
            });
        }
        CharSequence negative = text(negativeButtonText, negativeButtonRes);
        if (negative != null) {
            builder.setNegativeButton(negative, (d, which) -> {
                if (callback != null) {
                    callback.onNegativeButtonClicked(this);
                }
            });
        }
        CharSequence neutral = text(neutralButtonText, neutralButtonRes);
        if (neutral != null) {
            builder.setNeutralButton(neutral, (d, which) -> {
                if (callback != null) {
                    callback.onNeutralButtonClicked(this);
                }
            });
        }
        if (items != null) {
            // One listener serves both list kinds; which is the index into items.
            DialogInterface.OnClickListener itemListener = (d, which) -> {
                if (callback != null) {
                    callback.onSingleChoiceItemSelected(this, which);
                }
            };
            // A single-choice tap leaves the dialog open, so closing it is left to the callback.
            if (singleChoice) {
                builder.setSingleChoiceItems(items, checkedItem, itemListener);
            } else {
                builder.setItems(items, itemListener);
            }
        }
        if (customView != null) {
            // A view that already has a parent cannot be added to another one. Detaching it lets
            // onCreateDialog run again with the same view when the dialog is rebuilt.
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            builder.setView(customView);
        }
        // create() rather than show(): DialogFragment shows the returned dialog itself.
        Dialog dialog = builder.create();
        // The builder only offers setCancelable, so the outside-tap setting is applied to the
        // built dialog.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    /** Whether a tap outside the dialog cancels it (applied when the dialog is built). */
    public void setCanceledOnTouchOutside(boolean cancel) {
        // Only later dialog builds pick up the value; a dialog already showing keeps its setting.
        canceledOnTouchOutside = cancel;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel(this);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs after every close, so a back press gives onCancel and then onDismiss, and a button
        // tap gives its button event and then onDismiss.
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss(this);
        }
    }
}

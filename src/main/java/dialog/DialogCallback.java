/*
 * Receives what the user does in an AlertDialogFragment: a button, a list item, a cancel or the
 * dismiss. Subclasses override what they need; everything else does nothing. The dialog calls
 * onPositiveButtonClicked, onNegativeButtonClicked, onNeutralButtonClicked,
 * onSingleChoiceItemSelected, onCancel and onDismiss; the other names are the same events under the
 * names some callers override (onConfirm, onPositiveClick ... for the positive button), and each
 * event method passes the event on to them.
 */
package dialog;

import androidx.fragment.app.DialogFragment;

public abstract class DialogCallback {

    /** The positive button was tapped. */
    public void onPositiveButtonClicked(DialogFragment dialog) {
        onPositiveClick(dialog);
        onPositiveClicked(dialog);
        onPositive(dialog);
        onConfirm(dialog);
        onConfirmed(dialog);
        positivePressed(dialog);
        onRemoveConfirmed(dialog);
        onJoinClicked(dialog);
    }

    /** The negative button was tapped. */
    public void onNegativeButtonClicked(DialogFragment dialog) {
        onNegativeClick(dialog);
        onMaybeLaterClicked(dialog);
    }

    /** The neutral button was tapped. */
    public void onNeutralButtonClicked(DialogFragment dialog) {
    }

    /** The list item at [which] was tapped. */
    public void onSingleChoiceItemSelected(DialogFragment dialog, int which) {
        onItemSelected(dialog, which);
        onOptionClicked(dialog, which);
        onItemClick(dialog, which);
    }

    /** The dialog was cancelled (back or a tap outside). */
    public void onCancel(DialogFragment dialog) {
    }

    /** The dialog went away, for whatever reason. */
    public void onDismiss(DialogFragment dialog) {
        onDialogDismissed(dialog);
        onDismissed(dialog);
    }

    public void onPositiveClick(DialogFragment dialog) {
    }

    public void onPositiveClicked(DialogFragment dialog) {
    }

    public void onPositive(DialogFragment dialog) {
    }

    public void onConfirm(DialogFragment dialog) {
    }

    public void onConfirmed(DialogFragment dialog) {
    }

    public void positivePressed(DialogFragment dialog) {
    }

    public void onRemoveConfirmed(DialogFragment dialog) {
    }

    public void onJoinClicked(DialogFragment dialog) {
    }

    public void onNegativeClick(DialogFragment dialog) {
    }

    public void onMaybeLaterClicked(DialogFragment dialog) {
    }

    public void onItemSelected(DialogFragment dialog, int which) {
    }

    public void onOptionClicked(DialogFragment dialog, int which) {
    }

    public void onItemClick(DialogFragment dialog, int which) {
    }

    public void onDialogDismissed(DialogFragment dialog) {
    }

    public void onDismissed(DialogFragment dialog) {
    }
}

/*
 * The app's alert dialog builder: a MaterialAlertDialogBuilder whose setters return this type, so
 * the app's extension functions (setTitleResource, setTitleUpperCase ...) chain with the rest.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AlertDialogBuilder extends MaterialAlertDialogBuilder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder(Context context, int overrideThemeResId) {
        super(context, overrideThemeResId);
    }

    /**
     * Each override hands its argument to the MaterialAlertDialogBuilder setter and drops the
     * value that setter returns. That value is the same builder, typed as the superclass, so
     * returning this gives the same instance under this type.
     */
    @Override
    public AlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public AlertDialogBuilder setTitle(int titleId) {
        // The int overloads take a string resource id, which the superclass turns into text.
        super.setTitle(titleId);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    /**
     * setMessageRes and setMessageResource both go through the setMessage(int) override above, so
     * they return this and do exactly what it does.
     */
    public AlertDialogBuilder setMessageRes(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder setMessageResource(int messageId) {
        return setMessage(messageId);
    }

    /** Builds the dialog and shows it (the same as show()). */
    public androidx.appcompat.app.AlertDialog showDialog() {
        // The inherited show() creates a dialog from the builder's current settings and displays
        // it, so each showDialog call yields a new dialog.
        return show();
    }

    @Override
    public AlertDialogBuilder setIcon(Drawable icon) {
        super.setIcon(icon);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // The superclass wires the listener to the button; tapping the button also closes the
        // dialog.
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        // Tapping an item calls the listener with that item's index and closes the dialog.
        super.setItems(items, listener);
        return this;
    }

    /** The rows of [adapter] as the dialog's list (the avatar picker's options). */
    public AlertDialogBuilder setEntries(android.widget.ListAdapter adapter, DialogInterface.OnClickListener listener) {
        // No @Override because the name differs from setAdapter; the listener receives the
        // position of the tapped row.
        super.setAdapter(adapter, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        // A checkedItem of -1 checks nothing; in a single-choice list a tap does not close the
        // dialog.
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        super.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlertDialogBuilder setView(int layoutResId) {
        // The layout resource is inflated when the dialog is created, unlike the View overload,
        // which uses the given view itself.
        super.setView(layoutResId);
        return this;
    }

    @Override
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        // Passing false stops both the back key and a tap outside from cancelling the dialog.
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // The dismiss listener fires however the dialog closes, a cancel included, while the
        // cancel listener fires only on a cancel.
        super.setOnDismissListener(onDismissListener);
        return this;
    }

    @Override
    public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        super.setOnCancelListener(onCancelListener);
        return this;
    }
}

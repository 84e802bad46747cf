/*
 * A dialog fragment showing a spinning progress indicator and a message. The message can be
 * changed while it shows (updateMessage). A blocking dialog keeps the screen behind it from taking
 * touches; a non-blocking one lets touches outside it through.
 */
package dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ProgressDialogFragment extends BaseDialogFragment {
    private CharSequence message;
    private int messageRes;
    private boolean indeterminate = true;
    private boolean blocking = true;

    public void setMessage(CharSequence message) {
        this.message = message;
        this.messageRes = 0;
    }

    public void setMessage(int messageRes) {
        setMessageRes(messageRes);
    }

    public void setMessageRes(int messageRes) {
        this.message = null;
        this.messageRes = messageRes;
    }

    public CharSequence getMessage() {
        if (message == null && messageRes != 0 && getContext() != null) {
            return getContext().getText(messageRes);
        }
        return message;
    }

    /** Changes the message, also on the dialog when it already shows. */
    public void updateMessage(CharSequence message) {
        setMessage(message);
        Dialog dialog = getDialog();
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setMessage(message);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(indeterminate);
        CharSequence text = getMessage();
        if (text != null) {
            dialog.setMessage(text);
        }
        dialog.setCanceledOnTouchOutside(false);
        if (!blocking) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        return dialog;
    }
}

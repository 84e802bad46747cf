/*
 * A plain (not fragment-kept) indeterminate progress dialog showing a message (a string or a
 * string resource).
 */
package dialogs;

import android.content.Context;

@SuppressWarnings("deprecation")
public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context, int messageRes) {
        super(context);
        setIndeterminate(true);
        setMessage(context.getText(messageRes));
    }

    public ProgressDialog(Context context, CharSequence message) {
        super(context);
        setIndeterminate(true);
        setMessage(message);
    }
}

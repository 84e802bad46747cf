/*
 * Shows a log-out confirmation dialog and reports the outcome as the activity result. Confirming
 * sets RESULT_OK and logs the user out through the manager, and any dismissal finishes the
 * activity.
 */
package flipboard.activities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.util.StringFormatter;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

import dialogs.AlertDialogFragment;
import dialog.DialogCallback;

public class LogOutActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "logout";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to canceled, so any dismissal without confirming reports RESULT_CANCELED to the
        // caller.
        setResult(RESULT_CANCELED);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(StringFormatter.format(getString(R.string.confirm_log_out_title_format), "Flipboard"));
        dialog.setPositiveButton(R.string.log_out);
        dialog.setNegativeButton(R.string.cancel_button);
        dialog.setMessage(R.string.confirm_sign_out_msg_flipboard);
        dialog.setCallback(new DialogCallback() {
            @Override
            public void onPositiveClicked(DialogFragment dialog) {
                // Set before the dismissal finishes the activity, so the caller receives OK only
                // after the user confirms.
                setResult(RESULT_OK);
                dialog.dismiss();
                FlipboardManager.getFlipboardManager().logOut(LogOutActivity.this);
            }

            @Override
            public void onDismiss(DialogFragment dialog) {
                super.onDismiss(dialog);
                // Finishes on every dismissal, including after confirming, so the activity never
                // stays open without its dialog.
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "sign_out");
    }
}

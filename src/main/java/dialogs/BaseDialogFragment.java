/*
 * Base of the app's dialog fragments: adds ways to show the dialog on an activity (or any context
 * that wraps one) by tag. Showing is skipped when the activity is gone or has already saved its
 * state, since a fragment transaction would then throw.
 */
package dialogs;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class BaseDialogFragment extends AppCompatDialogFragment {

    /** The FragmentActivity [context] is or wraps, or null. */
    static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Shows this dialog on the activity of [context] under [tag]. */
    public void show(Context context, String tag) {
        FragmentActivity activity = findActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        show(manager, tag);
    }

    /** Whether a show reached the fragment manager (the show above may skip it). */
    private boolean shown;

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        shown = true;
        super.show(manager, tag);
    }

    /**
     * Closes the dialog, also one the fragment manager re-created or showNow added; when showing
     * was skipped there is nothing to close.
     */
    @Override
    public void dismiss() {
        if (shown || isAdded()) {
            super.dismiss();
        }
    }

    public void present(Context context, String tag) {
        show(context, tag);
    }

    public void showOn(Context context, String tag) {
        show(context, tag);
    }

    public void showDialog(Context context, String tag) {
        show(context, tag);
    }

    public void showOnActivity(Context context, String tag) {
        show(context, tag);
    }

    public void showIn(Context context, String tag) {
        show(context, tag);
    }
}

/*
 * A progress dialog for "loading" waits: indeterminate, with the given message.
 */
package dialogs;

public class LoadingDialogFragment extends ProgressDialogFragment {
    public LoadingDialogFragment() {
        setIndeterminate(true);
    }
}

/*
 * Shows a PIN entry screen; the button or the Enter key submits the PIN, which the app manager
 * checks. A valid PIN is saved to preferences, the host activity finishes and the class in
 * nextActivityClass starts in a new task. If the fragment is destroyed without an accepted PIN, a
 * quit broadcast is sent.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.util2.AndroidUtils;
import app.util2.AppQuitKt;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.BaseFragment;
import flipboard.activities.LaunchActivity;
import flipboard.core.R;
import flipboard.service.AppManager;

public class PinFragment extends BaseFragment {
    private FLEditText pinInput;
    private boolean pinAccepted;

    public static Fragment newInstance() {
        return new PinFragment();
    }

    /**
     * Static and mutable, so whatever sets it changes where every later accepted PIN leads; it
     * starts as the launch activity.
     */
    public static Class<? extends Activity> nextActivityClass = LaunchActivity.class;

    public void submitPin() {
        String pin = String.valueOf(pinInput.getText());
        FlipboardActivity activity = getHostActivity();
        // A missing host activity takes the same path as an invalid PIN.
        if (activity != null && AppManager.getInstance().isPinValid(pin)) {
            AppManager.getInstance().getPreferences().edit().putString("last_used", pin).apply();
            AndroidUtils.showShortToast(activity, "Nicely done");
            // Set before finishing so the onDestroy that follows skips the quit broadcast.
            pinAccepted = true;
            activity.finish();
            Intent nextIntent = new Intent(activity, nextActivityClass);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(nextIntent);
            AndroidUtils.hideKeyboardInActivity(activity);
        } else {
            AndroidUtils.showShortToast(requireContext(), "That's not valid");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the keyboard on entry and resizes the window so the input stays visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_screen, container, false);
        pinInput = view.findViewById(R.id.pin_input);
        View button = view.findViewById(R.id.pin_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPin();
            }
        });
        pinInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down of Enter submits, so one press is not submitted twice by its
                // key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitPin();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exit without a valid PIN, such as back navigation, sends the quit broadcast.
        if (!pinAccepted) {
            AppQuitKt.sendQuitBroadcast(requireContext());
        }
    }
}

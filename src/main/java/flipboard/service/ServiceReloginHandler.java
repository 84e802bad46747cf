/*
 * Abstract result callback that can ask the user to log in to a service again. showServiceRelogin
 * posts work to the main thread, where it opens ServiceLoginActivity for that service, marked as a
 * relogin, only when the subclass's activity exists and is resumed.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

public abstract class ServiceReloginHandler implements FlapClient.ResultCallback<Map<String, Object>> {

    /**
     * On the main thread, builds the service login intent when the activity is present and resumed.
     * @param service
     * @param loginMessage
     */
    public void showServiceRelogin(final String service, final String loginMessage) {
        FlipboardManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = ServiceReloginHandler.this.getActivity();
                // Checked when the runnable runs, not when it is posted, so a screen paused in
                // between gets no login screen.
                if (activity != null && activity.isResumed()) {
                    Intent intent = new Intent(activity, ServiceLoginActivity.class);
                    intent.putExtra("service", service);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * May return null, and then no relogin screen is shown.
     */
    protected abstract FlipboardActivity getActivity();
}

/*
 * Injects this activity's dependencies exactly once. The constructor registers a context-available
 * listener, and when it fires, inject gets a FirstLaunchCoverInjector from the component provider
 * and passes it the activity cast to FirstLaunchCoverActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import app.util.functional.ComponentHelper;
import app.util.functional.ComponentProvider;

public abstract class FirstLaunchBaseActivity extends FlipboardActivity {
    FirstLaunchBaseActivity() {
        registerInjector();
    }

    // Injects dependencies once the context becomes available.
    private void registerInjector() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                FirstLaunchBaseActivity.this.inject();
            }
        });
    }

    private boolean injected = false;

    @Override
    protected void inject() {
        // The flag turns any later inject call into a no-op.
        if (!injected) {
            injected = true;
            ((FirstLaunchCoverInjector) ((ComponentProvider) ComponentHelper.unsafeCast(this)).get()).inject((FirstLaunchCoverActivity) ComponentHelper.unsafeCast(this));
        }
    }
}

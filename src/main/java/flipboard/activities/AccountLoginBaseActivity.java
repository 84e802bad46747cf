/*
 * Injects this activity's dependencies exactly once. The constructor registers a context-available
 * listener, and when it fires, inject gets the injector from the component provider returned for
 * this activity and passes it the activity cast to AccountLoginActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import app.util.functional.ComponentHelper;
import app.util.functional.ComponentProvider;

public abstract class AccountLoginBaseActivity extends FlipboardActivity {
    AccountLoginBaseActivity() {
        registerInjector();
    }

    // Injects dependencies once the context becomes available.
    private void registerInjector() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                AccountLoginBaseActivity.this.inject();
            }
        });
    }

    private boolean injected = false;

    @Override
    protected void inject() {
        // The flag turns any later inject call into a no-op.
        if (!injected) {
            injected = true;
            ((AccountLoginInjector) ((ComponentProvider) ComponentHelper.unsafeCast(this)).get()).inject((AccountLoginActivity) ComponentHelper.unsafeCast(this));
        }
    }
}

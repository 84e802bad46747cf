/*
 * Injects this activity's dependencies exactly once. The constructor registers a context-available
 * listener, and when it fires, inject takes this activity's Hilt generated component as a
 * DetailActivityInjector and passes it the activity cast to DetailActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class DetailBaseActivity extends FlipboardActivity {
    DetailBaseActivity() {
        registerInjector();
    }

    // Injects dependencies once the context becomes available.
    private void registerInjector() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                DetailBaseActivity.this.inject();
            }
        });
    }

    private boolean injected = false;

    @Override
    protected void inject() {
        // The flag turns any later inject call into a no-op.
        if (!injected) {
            injected = true;
            ((DetailActivityInjector) ((GeneratedComponentManager<?>) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((DetailActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}

/*
 * Injects FlipboardLocalTvActivity when its context becomes available: the constructor registers a
 * listener that calls inject(), and inject() hands this activity to the ComponentProvider
 * component cast to LocalTvInjector.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import app.util.functional.ComponentHelper;
import app.util.functional.ComponentProvider;

public abstract class LocalTvActivityBase extends FlipboardActivity {
    private boolean _isInjected5 = false;

    LocalTvActivityBase() {
        registerInjector();
    }

    private void registerInjector() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    @Override
    protected void inject() {
        // This class's own flag, apart from any superclass flag, makes this injection run at most
        // once.
        if (!_isInjected5) {
            _isInjected5 = true;
            ((LocalTvInjector) ((ComponentProvider) ComponentHelper.unsafeCast(this)).get())
                    .inject(((FlipboardLocalTvActivity) ComponentHelper.unsafeCast(this)));
        }
    }
}

/*
 * Injects SectionActivity when its context becomes available: the constructor registers a listener
 * that calls inject(), and inject() hands this activity to the ComponentProvider component cast to
 * SectionInjector.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import app.util.functional.ComponentHelper;
import app.util.functional.ComponentProvider;

public abstract class SectionActivityBase extends FlipboardActivity {
    private boolean _isInjected7 = false;

    SectionActivityBase() {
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
        if (!_isInjected7) {
            _isInjected7 = true;
            ((SectionInjector) ((ComponentProvider) ComponentHelper.unsafeCast(this)).get())
                    .inject(((SectionActivity) ComponentHelper.unsafeCast(this)));
        }
    }
}

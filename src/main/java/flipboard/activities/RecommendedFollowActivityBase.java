/*
 * Injects RecommendedFollowActivity when its context becomes available: the constructor registers
 * a listener that calls inject(), which casts this activity's ComponentProvider component to
 * RecommendedFollowInjector and passes the activity in.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import app.util.functional.ComponentHelper;
import app.util.functional.ComponentProvider;

public abstract class RecommendedFollowActivityBase extends FlipboardActivity {
    private boolean _isInjected6 = false;

    RecommendedFollowActivityBase() {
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
        // A private flag stops repeat injection; the explicit casts throw ClassCastException if
        // the component or this object has another type.
        if (!_isInjected6) {
            _isInjected6 = true;
            ((RecommendedFollowInjector) ((ComponentProvider) ComponentHelper.unsafeCast(this)).get())
                    .inject(((RecommendedFollowActivity) ComponentHelper.unsafeCast(this)));
        }
    }
}

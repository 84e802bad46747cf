package flipboard.activities;

import android.content.Context;

import f.b_2;

import wl.c_2;
import wl.e_2;

public abstract class FirstLaunchBaseActivity extends FlipboardActivity {
    FirstLaunchBaseActivity() {
        registerInjector();
    }

    // Injects dependencies once the context becomes available.
    private void registerInjector() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                FirstLaunchBaseActivity.this.inject();
            }
        });
    }

    private boolean injected4 = false;

    @Override
    protected void inject() {
        if (!injected4) {
            injected4 = true;
            ((FirstLaunchCoverInjector) ((c_2) e_2.a(this)).y()).inject((FirstLaunchCoverActivity) e_2.a(this));
        }
    }
}

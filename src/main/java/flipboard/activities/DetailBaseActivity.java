package flipboard.activities;

import android.content.Context;

import f.b_2;

import wl.c_2;
import wl.e_2;

public abstract class DetailBaseActivity extends FlipboardActivity {
    DetailBaseActivity() {
        registerInjector();
    }

    // Injects dependencies once the context becomes available.
    private void registerInjector() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                DetailBaseActivity.this.inject();
            }
        });
    }

    private boolean injected3 = false;

    @Override
    protected void inject() {
        if (!injected3) {
            injected3 = true;
            ((DetailActivityInjector) ((c_2) e_2.a(this)).y()).inject((DetailActivity) e_2.a(this));
        }
    }
}

package flipboard.activities;

import android.content.Context;

import f.b_2;

import wl.c_2;
import wl.e_2;

public abstract class AccountLoginBaseActivity extends FlipboardActivity {
    AccountLoginBaseActivity() {
        registerInjector();
    }

    // Injects dependencies once the context becomes available.
    private void registerInjector() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                AccountLoginBaseActivity.this.inject();
            }
        });
    }

    private boolean injected2 = false;

    @Override
    protected void inject() {
        if (!injected2) {
            injected2 = true;
            ((AccountLoginInjector) ((c_2) e_2.a(this)).y()).inject((AccountLoginActivity) e_2.a(this));
        }
    }
}

/*
 * Listener bound to one FLPreferenceActivity: onBackStackChanged asks that activity to update its
 * title, while the start/commit callbacks keep the interface's default behaviour.
 */
package app.settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import flipboard.preference.FLPreferenceActivity;

public final class PreferenceActivityBackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final FLPreferenceActivity activity;

    public PreferenceActivityBackStackListener(FLPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChangeStarted(Fragment fragment, boolean pop) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeStarted(fragment, pop);
    }

    @Override
    public void onBackStackChangeCommitted(Fragment fragment, boolean pop) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeCommitted(fragment, pop);
    }

    @Override
    public final void onBackStackChanged() {
        // updateTitle is static, so the stored activity is passed to it explicitly.
        FLPreferenceActivity.updateTitle(this.activity);
    }
}

/*
 * Listener bound to one FLPreferenceActivity: its c callback asks that activity to update its
 * title, while a and b pass the fragment and flag unchanged to the static helpers in j0_2.
 */
package app.settings;

import androidx.fragment.app.i0_2;
import androidx.fragment.app.o_2;

import flipboard.preference.FLPreferenceActivity;

public final /* synthetic */ class PreferenceActivityBackStackListener implements i0_2.p_2 {
    public final /* synthetic */ FLPreferenceActivity activity;

    public /* synthetic */ PreferenceActivityBackStackListener(FLPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override // androidx.fragment.app.i0_2.p_2
    public /* synthetic */ void a(o_2 fragment, boolean z) {
        androidx.fragment.app.j0_2.a(this, fragment, z);
    }

    @Override // androidx.fragment.app.i0_2.p_2
    public /* synthetic */ void b(o_2 fragment, boolean z) {
        androidx.fragment.app.j0_2.b(this, fragment, z);
    }

    @Override // androidx.fragment.app.i0_2.p_2
    public final void c() {
        // updateTitle is static, so the stored activity is passed to it explicitly.
        FLPreferenceActivity.updateTitle(this.activity);
    }
}

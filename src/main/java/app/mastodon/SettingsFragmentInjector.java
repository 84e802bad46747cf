/*
 * Sets the injected FlipboardManager of the fediverse settings fragment (the fragment component calls it).
 */
package app.mastodon;

import app.settings.SettingsFragment;
import flipboard.service.FlipboardManager;

public final class SettingsFragmentInjector {
    private SettingsFragmentInjector() {
    }

    public static void injectFlipboardManager(SettingsFragment instance, FlipboardManager flipboardManager) {
        instance.flipboardManager = flipboardManager;
    }
}

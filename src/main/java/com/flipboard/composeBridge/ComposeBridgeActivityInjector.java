/*
 * Sets the injected FlipboardManager of a ComposeBridgeActivity (the activity component calls it).
 */
package com.flipboard.composeBridge;

import flipboard.service.FlipboardManager;

public final class ComposeBridgeActivityInjector {
    private ComposeBridgeActivityInjector() {
    }

    public static void injectFlipboardManager(ComposeBridgeActivity instance, FlipboardManager flipboardManager) {
        instance.flipboardManager = flipboardManager;
    }
}

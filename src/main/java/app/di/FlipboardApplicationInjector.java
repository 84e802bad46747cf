/*
 * Sets the Application's injected members (AppComponent.inject(FlipboardApplication) calls it).
 */
package app.di;

import android.app.Application;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Static setters only, with a private constructor so no instance is made; each method just passes
 * its argument to the matching setter on the given FlipboardApplication and checks nothing.
 */
public final class FlipboardApplicationInjector {
    private FlipboardApplicationInjector() {
    }

    public static void injectFlipboardManager(FlipboardApplication instance, FlipboardManager flipboardManager) {
        instance.setFlipboardManager(flipboardManager);
    }

    /** The crash-reporting set-up, run with the Application and the app secret. */
    public static void injectAppInitializer(FlipboardApplication instance, Function2<Application, String, Unit> appInitializer) {
        instance.setAppInitializer(appInitializer);
    }

    /**
     * The start-up configuration takes only the Application, unlike the initializer above, which
     * also takes a String.
     */
    public static void injectStartupConfig(FlipboardApplication instance, Function1<Application, Unit> startupConfig) {
        instance.setStartupConfig(startupConfig);
    }
}

/*
 * Single-method contract through which a component injects into any FlipboardActivity.
 */
package flipboard.activities;

public interface BaseActivityInjector {
    void inject(FlipboardActivity flipboardActivity);
}

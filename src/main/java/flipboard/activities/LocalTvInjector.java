/*
 * Single-method contract through which a component injects into a FlipboardLocalTvActivity.
 */
package flipboard.activities;

public interface LocalTvInjector {
    void inject(FlipboardLocalTvActivity flipboardLocalTvActivity);
}

/*
 * Single-method contract through which a component injects into a DetailActivity.
 */
package flipboard.activities;

public interface DetailActivityInjector {
    void inject(DetailActivity detailActivity);
}

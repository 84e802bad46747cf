/*
 * Single-method contract through which a component injects into a FirstLaunchCoverActivity.
 */
package flipboard.activities;

public interface FirstLaunchCoverInjector {
    void inject(FirstLaunchCoverActivity firstLaunchCoverActivity);
}

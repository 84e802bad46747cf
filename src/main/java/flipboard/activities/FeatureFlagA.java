/*
 * Hard-wired flag check: isFeatureEnabled always returns true, whatever the state.
 */
package flipboard.activities;

public final class FeatureFlagA {
    public static boolean isFeatureEnabled() {
        return true;
    }
}

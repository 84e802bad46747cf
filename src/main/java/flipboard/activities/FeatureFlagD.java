/*
 * Hard-wired flag check; isFeatureEnabled returns true with no condition.
 */
package flipboard.activities;

public final class FeatureFlagD {
    public static boolean isFeatureEnabled() {
        return true;
    }
}

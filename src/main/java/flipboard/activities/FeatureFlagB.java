/*
 * Hard-wired flag check whose isFeatureEnabled always returns true unconditionally.
 */
package flipboard.activities;

public final class FeatureFlagB {
    public static boolean isFeatureEnabled() {
        return true;
    }
}

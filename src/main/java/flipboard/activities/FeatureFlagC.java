/*
 * Hard-wired flag check: isFeatureEnabled returns true on every call.
 */
package flipboard.activities;

public final class FeatureFlagC {
    public static boolean isFeatureEnabled() {
        return true;
    }
}

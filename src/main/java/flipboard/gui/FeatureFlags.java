package flipboard.gui;

/**
 * Holds feature flags.
 */
public final class FeatureFlags {
    public static boolean isEnabled() {
        return true;
    }
}

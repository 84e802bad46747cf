/*
 * Feature-flag check that reports enabled, returning true on every call.
 */
package flipboard.activities;

public final class AlwaysEnabledFlags {
    public static boolean isEnabled() {
        return true;
    }
}

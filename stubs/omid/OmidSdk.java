// A stand-in for the IAB Open Measurement SDK's OmidSdk (the SDK is not available here): activation and version check. The stand-in activates without measuring anything.
package omid;

import android.content.Context;

public final class OmidSdk {
    private static boolean active;

    private OmidSdk() {
    }

    public static void activate(Context context) {
        active = context != null;
    }

    public static boolean isActive() {
        return active;
    }

    public static String getVersion() {
        return "1.4.0-stand-in";
    }

    /** The stand-in is compatible with itself. */
    public static boolean checkVersion() {
        return true;
    }
}

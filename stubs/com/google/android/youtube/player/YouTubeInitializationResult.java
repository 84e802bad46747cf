/*
 * A stand-in for the YouTube Android Player API's YouTubeInitializationResult (the API is not served).
 * The stand-in player always fails with SERVICE_MISSING, which it can't offer to fix.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    CLIENT_LIBRARY_UPDATE_REQUIRED;

    /** No error here can be fixed by the user: there is no player service to install or enable. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** There is no recovery dialog without the player service. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return null;
    }
}

/*
 * Contract for a sign-in provider: start a flow, then claim matching activity results.
 */
package app.auth

import android.app.Activity
import android.content.Intent

internal interface SignInHandler {
    fun start(activity: Activity)
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}

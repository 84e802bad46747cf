// A stand-in for Twitter Kit's TwitterAuthClient (no registry serves the kit). Authorizing always
// reports a failure, as a service the user is not signed in to.
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterAuthException
import com.twitter.sdk.android.core.TwitterSession

class TwitterAuthClient {
    val requestCode: Int get() = TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE

    fun authorize(activity: Activity, callback: Callback<TwitterSession>) {
        callback.failure(TwitterAuthException("Twitter sign-in is not available"))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}

/*
 * Signs users in through the Twitter SDK and reports the outcome to a SignInResultListener under
 * the provider name "twitter". Constructing an instance first initializes the SDK once per
 * process, then creates the auth client. start launches authorization, and the hosting activity
 * must pass its results to handleActivityResult so the client can finish and invoke the callback.
 * On success the session's token, secret, user id and user name are filled into one string
 * resource template.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import flipboard.core.R
import flipboard.service.FlipboardManager

internal class TwitterSsoAuthenticator(private val resultListener: SignInResultListener) : SignInHandler {
    init {
        // Kotlin runs init blocks and property initializers in declaration order, so this runs
        // before twitterClient is created below.
        initializeSdkOnce() // ensure SDK is initialized first
    }

    /**
     * Twitter auth client, used for user login
     */
    private val twitterClient: TwitterAuthClient = TwitterAuthClient()

    /**
     * Start Twitter authentication flow
     */
    override fun start(activity: Activity) {
        twitterClient.authorize(activity, object : Callback<TwitterSession>() {
            override fun failure(exception: TwitterException) {
                // The exception message may be null and is passed through unchanged.
                resultListener.onSignInError("twitter", null, exception.message)
            }

            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                val authToken = session.authToken
                val rawToken = String.format(activity.getString(R.string.sso_access_token_format_twitter),
                        authToken.token, authToken.secret, session.userId, session.userName)
                resultListener.onSignInSuccess("twitter", rawToken, null, null)
            }
        })
    }

    /**
     * Handle activity result of Twitter SSO login
     */
    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results with any other request code are left to other handlers, and false is returned.
        val handled = twitterClient.requestCode == requestCode
        if (handled) {
            twitterClient.onActivityResult(requestCode, resultCode, data)
        }

        return handled
    }

    companion object {

        /**
         * SDK initialization flag, SDK init is performed only once
         */
        private var sdkInitialized = false

        /**
         * Initialize SDK only once; synchronized so that instances created concurrently
         * don't initialize it twice.
         */
        @Synchronized
        private fun initializeSdkOnce() {
            // The flag is set only after initialize returns, so if it throws, the next
            // construction tries again.
            if (!sdkInitialized) {
                val configBuilder = TwitterConfig.Builder(FlipboardManager.instance.appContext)
                configBuilder.twitterAuthConfig(TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                Twitter.initialize(configBuilder.build())
                sdkInitialized = true
            }
        }
    }
}

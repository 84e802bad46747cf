package app.auth

import android.app.Activity
import android.content.Intent
import dl.b0_2
import dl.c_2
import dl.j_2
import dl.m_2
import dl.p_2
import dl.u_2
import dl.z_2
import el.e_2
import flipboard.core.R
import flipboard.service.FlipboardManager

class TwitterSsoAuthenticator(private val resultListener: LoginResultListener) : BloomFilterCache {
    init {
        initializeSdkOnce() // ensure SDK is initialized first
    }

    /**
     * Twitter auth client, used for user login
     */
    private val twitterClient: e_2 = e_2()

    /**
     * Start Twitter authentication flow
     */
    override fun startLogin(activity: Activity) {
        twitterClient.a(activity, object : c_2<b0_2>() {
            override fun c(exception: z_2) {
                resultListener.onError("twitter", null, exception.message)
            }

            override fun d(result: j_2<b0_2>) {
                val session = result.a
                val authToken = session.a()
                val rawToken = String.format(activity.getString(R.string.sso_access_token_format_twitter),
                        authToken.b, authToken.c, session.c(), session.d())
                resultListener.onSuccess("twitter", rawToken, null, null)
            }
        })
    }

    /**
     * Handle activity result of Twitter SSO login
     */
    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handled = twitterClient.d() == requestCode
        if (handled) {
            twitterClient.f(requestCode, resultCode, data)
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
            if (!sdkInitialized) {
                val configBuilder = u_2.a_2(FlipboardManager.instance.appContext)
                configBuilder.b(p_2("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                m_2.i(configBuilder.a())
                sdkInitialized = true
            }
        }
    }
}

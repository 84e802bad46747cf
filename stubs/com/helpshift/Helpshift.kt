// A stand-in for the Helpshift support SDK (its AndroidX build is not served), with the members the
// app uses. There is no support desk behind it: the FAQ and conversation screens open the help web
// page of the domain given to install() in the browser, and nothing when the SDK was not installed.
package com.helpshift

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object Helpshift {
    private var domain: String? = null
    private var userData: Map<String, String?>? = null

    @JvmStatic
    fun install(application: Application, platformId: String, domain: String, config: Map<String, Any>) {
        this.domain = domain
    }

    @JvmStatic
    fun login(userData: Map<String, String?>): Boolean {
        this.userData = userData
        return true
    }

    @JvmStatic
    fun logout() {
        userData = null
    }

    @JvmStatic
    fun showConversation(activity: Activity, config: Map<String, Any>) = openHelpPage(activity, "")

    @JvmStatic
    fun showFAQs(activity: Activity, config: Map<String, Any>) = openHelpPage(activity, "")

    @JvmStatic
    fun showSingleFAQ(activity: Activity, publishId: String, config: Map<String, Any>) = openHelpPage(activity, "faq/$publishId")

    /** Push payloads come from the support desk, which the stand-in doesn't have: nothing to show. */
    @JvmStatic
    fun handlePush(data: Map<String, String>) {
    }

    @JvmStatic
    fun registerPushToken(token: String) {
    }

    private fun openHelpPage(activity: Activity, path: String) {
        val host = domain ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/$path")))
        } catch (e: ActivityNotFoundException) {
            // no browser: nothing to open
        }
    }
}

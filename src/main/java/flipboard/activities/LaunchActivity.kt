/*
 * Acts as a pass-through entry screen that decides where the app opens and then always finishes
 * itself. onCreate first drops instances that are neither the task root nor started from a custom
 * shortcut, then fixes orientation and reports widget launches. On first launch it either follows
 * a referral stored in preferences or opens the first-launch flow; on later launches it opens the
 * main screen. The companion builders all funnel into createIntentForSection, which picks the
 * main-screen activity from FlipboardManager's launchTarget.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import helpers.FlipItReferral
import app.ads2.IntentLauncher
import app.usage.UsageEventFactory
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import serialization.BinaryDecoder

class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isFromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // Only continue when launched as the task root or from a custom shortcut
        if (!isTaskRoot && !isFromCustomShortcut) {
            // Returning right after finish() keeps the rest of onCreate (orientation, usage event,
            // navigation) from running for a discarded instance.
            finish()
            return
        }

        if (isFromCustomShortcut) {
            FlipboardManager.instance.navFrom = "app_icon"
        }

        // With the tablet layout, orientation follows the user's setting; otherwise the screen is
        // locked to portrait.
        setRequestedOrientation(if (FlipboardManager.instance.shouldUseTabletLayout()) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        if (intent.getStringExtra("launch_from") == "widget") {
            UsageEventFactory.submitWidgetEvent(intent, null, null, null)
        }

        if (FlipboardManager.instance.isFirstLaunch()) {
            var lengthenURLResponse: LengthenURLResponse? = null
            val playStoreReferrer = FlipboardManager.instance.preferences.getString("key_playstore_flipit_redirect", null)
            // A missing, empty or blank stored value skips decoding and leaves the response null
            // when it reaches the validity check.
            if (playStoreReferrer != null && !playStoreReferrer.isBlank()) {
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "LaunchActivity has a playstore referral")
                }
                lengthenURLResponse = BinaryDecoder.decode(playStoreReferrer, LengthenURLResponse::class.java)
            }
            if (FlipItReferral.isValidReferral(lengthenURLResponse)) {
                //handle flipit referral
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "LaunchActivity handling flipit referral")
                }
                // The `!!` throws if the response is still null, so this branch relies on
                // isValidReferral returning true only for a decoded response.
                FlipItReferral.launchReferral(this, lengthenURLResponse!!.result, "firstlaunch", null)
                val preferences = FlipboardManager.instance.preferences
                val editor = preferences.edit()
                // The stored referral is removed once it has been handed off, so it is consumed
                // only once.
                editor.remove("key_playstore_flipit_redirect")
                editor.apply()
            } else {
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "LaunchActivity - either no or not a valid lengthenURLResponse")
                }

                val targetIntent = IntentLauncher.getFirstLaunchIntent(this, "firstlaunch")
                targetIntent.putExtra("subscribe_to_play_store_referral", true)
                startActivity(targetIntent)
            }
        } else {
            startActivity(createIntentForSection(this, "startup"))
            // Passing 0 for both animations removes the transition, so the hop through this
            // activity does not show.
            overridePendingTransition(0, 0)
        }

        // Every path that gets past the early return ends here, so this activity never stays on
        // the back stack.
        finish()
    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, sectionIdToOpen: String? = null): Intent {
            // Delegates unchanged; without a section id the main screen opens with sectionIdToOpen
            // = null.
            return createIntentForSection(context, navFrom, sectionIdToOpen)
        }

        /** The intent that opens the app's main screen, as [createIntent]. */
        @JvmStatic
        fun newIntent(context: Context, navFrom: String?): Intent = createIntentForSection(context, navFrom ?: "unknown")

        /**
         * HOME_CAROUSEL opens HomeCarouselActivity; any other launch target opens
         * TabletTocActivity, with navFrom and sectionIdToOpen passed through in both cases.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntentForSection(context: Context, navFrom: String, sectionIdToOpen: String? = null): Intent = when (FlipboardManager.instance.launchTarget) {
            FlipboardManager.LaunchTarget.HOME_CAROUSEL -> HomeCarouselActivity.buildIntent(context, navFrom, sectionIdToOpen = sectionIdToOpen)
            else -> TabletTocActivity.createIntent(context, navFrom, sectionIdToOpen = sectionIdToOpen)
        }


    }
}

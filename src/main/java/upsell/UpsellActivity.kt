/*
 * The upsell screen shown before a custom board can be made: it describes the upgrade and offers
 * it. This build carries no billing service, so the offer answers that the upgrade cannot be
 * bought here, and the screen closes without a purchase.
 */
package upsell

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent

class UpsellActivity : FlipboardActivity() {

    private val navFrom: String by lazy { intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown" }

    override fun getScreenName(): String = "upsell"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        setContentView(R.layout.upsell_screen)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "upsell")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()

        findViewById<View>(R.id.upsell_upgrade_button).setOnClickListener { onUpgradeClicked() }
        findViewById<View>(R.id.upsell_not_now_button).setOnClickListener { close(false) }
    }

    private fun onUpgradeClicked() {
        // No billing service: the purchase cannot start.
        Toast.makeText(this, R.string.upsell_purchase_unavailable, Toast.LENGTH_LONG).show()
        close(false)
    }

    private fun close(purchased: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "upsell")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, if (purchased) 1 else 0)
            .submit()
        setResult(if (purchased) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    companion object {
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun start(activity: FlipboardActivity, navFrom: String) {
            activity.startActivity(Intent(activity, UpsellActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom))
        }
    }
}

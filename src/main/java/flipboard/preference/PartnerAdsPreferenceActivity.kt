/*
 * Shows DebugSettingsFragment inside a fragment container with a toolbar, using the general
 * settings title, and can be launched from any context.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import app.settings.DebugSettingsFragment

class PartnerAdsPreferenceActivity : FlipboardActivity() {
    private lateinit var toolbar: FLToolbar

    override fun getScreenName(): String {
        return "partner_ads_settings"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the inverted toolbar layout rather than the default one used by the main settings
        // screen.
        setContentView(R.layout.fragment_container_with_toolbar_inverted)
        toolbar = findViewById<FLToolbar>(R.id.toolbar)
        toolbar.showTitleView()
        onSupportToolbarChanged(toolbar)

        toolbar.setTitle(R.string.settings_vc_title)

        // add settings fragment
        val transaction = supportFragmentManager.beginTransaction()
        // The fragment is replaced on every onCreate, including recreation from saved state, and
        // no title is saved or restored.
        transaction.replace(R.id.fragment_container, DebugSettingsFragment())
        transaction.commit()
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            // NEW_TASK allows this to be launched from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

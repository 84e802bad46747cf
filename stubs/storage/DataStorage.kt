// A stand-in for the Sourcepoint consent library's local storage (no registry serves the library). It
// keeps the library's data in the app's default shared preferences under "sp." keys, next to the
// consent the stand-in stores (com.sourcepoint.cmplibrary.util), and reads that consent back.
package storage

import android.content.Context
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.util.ConsentStore
import com.sourcepoint.cmplibrary.util.campaignApplies
import com.sourcepoint.cmplibrary.util.userConsents

class DataStorage(private val context: Context) {
    private val prefs
        get() = ConsentStore.prefs(context)

    fun getString(key: String): String? = prefs.getString(PREFIX + key, null)

    fun putString(key: String, value: String?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(PREFIX + key) else editor.putString(PREFIX + key, value)
        editor.apply()
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(PREFIX + key, value).apply()
    }

    /** Keeps [text] as the last message received for [campaignType]. */
    fun saveMessage(campaignType: CampaignType, text: String) {
        putString(campaignKey(campaignType) + ".message", text)
    }

    /** Whether [campaignType]'s law applies to the user, as last stored. */
    fun applies(campaignType: CampaignType): Boolean = campaignApplies(context, campaignType)

    /** Whether the library has stored whether [campaignType]'s law applies. */
    fun hasStatus(campaignType: CampaignType): Boolean = prefs.contains(
        when (campaignType) {
            CampaignType.CCPA -> ConsentStore.CCPA_APPLIES
            CampaignType.GDPR -> ConsentStore.GDPR_APPLIES
        }
    )

    fun consents(): SPConsents = userConsents(context)

    /** Removes everything the library stored, the user's consent included. */
    fun clear() {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(PREFIX) }.forEach { editor.remove(it) }
        editor.apply()
    }

    companion object {
        private const val PREFIX = "sp."

        fun campaignKey(campaignType: CampaignType): String = campaignType.name.lowercase()
    }
}

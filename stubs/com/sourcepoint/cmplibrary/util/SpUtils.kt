// A stand-in for the Sourcepoint consent library's stored-consent helpers (no registry serves the
// library). The consent it stores is the library's answer where no privacy law applies.
package com.sourcepoint.cmplibrary.util

import android.content.Context
import android.preference.PreferenceManager
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.CCPAConsent
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SPCCPAConsent
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent

fun campaignApplies(context: Context, campaign: CampaignType): Boolean = when (campaign) {
    CampaignType.CCPA -> ConsentStore.prefs(context).getBoolean(ConsentStore.CCPA_APPLIES, false)
    CampaignType.GDPR -> ConsentStore.prefs(context).getBoolean(ConsentStore.GDPR_APPLIES, false)
}

fun userConsents(context: Context): SPConsents = ConsentStore.userConsents(context)

/**
 * Only the four keys this stub writes are removed, while the library's clearAllData clears all of
 * the consent data it stores.
 */
fun clearAllData(context: Context) {
    ConsentStore.prefs(context).edit()
        .remove(ConsentStore.CCPA_APPLIES).remove(ConsentStore.CCPA_CONSENT)
        .remove(ConsentStore.GDPR_APPLIES).remove(ConsentStore.GDPR_CONSENT)
        .apply()
}

internal object ConsentStore {
    const val CCPA_APPLIES = "sp.ccpa.ccpaApplies"
    const val CCPA_CONSENT = "sp.ccpa.userConsent"
    const val GDPR_APPLIES = "sp.gdpr.gdprApplies"
    const val GDPR_CONSENT = "sp.gdpr.euconsent"

    /** The US privacy string for "the law does not apply". */
    private const val US_PRIVACY_NOT_APPLICABLE = "1---"

    @Suppress("DEPRECATION")
    fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

    fun storeNotApplicable(context: Context, campaigns: List<CampaignType>) {
        val editor = prefs(context).edit()
        if (CampaignType.CCPA in campaigns) {
            editor.putBoolean(CCPA_APPLIES, false).putString(CCPA_CONSENT, US_PRIVACY_NOT_APPLICABLE)
        }
        if (CampaignType.GDPR in campaigns) {
            editor.putBoolean(GDPR_APPLIES, false).putString(GDPR_CONSENT, "")
        }
        editor.apply()
    }

    fun userConsents(context: Context): SPConsents {
        val prefs = prefs(context)
        val ccpa = prefs.getString(CCPA_CONSENT, null)?.let {
            SPCCPAConsent(CCPAConsent(it, prefs.getBoolean(CCPA_APPLIES, false)))
        }
        val gdpr = prefs.getString(GDPR_CONSENT, null)?.let {
            SPGDPRConsent(GDPRConsent(it, prefs.getBoolean(GDPR_APPLIES, false)))
        }
        return SPConsents(gdpr, ccpa)
    }
}

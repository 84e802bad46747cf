// A stand-in for the Sourcepoint consent library's configuration and consent types (no registry
// serves the library).
package com.sourcepoint.cmplibrary.model.exposed

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType

class SpConfig(
    val accountId: Int,
    val propertyId: Int,
    val propertyName: String,
    val campaignsEnv: CampaignsEnv,
    val campaigns: List<CampaignType>,
)

enum class ActionType {
    ACCEPT_ALL,
    REJECT_ALL,
    SAVE_AND_EXIT,
    SHOW_OPTIONS,
    MSG_CANCEL,
}

class CCPAConsent(val uspstring: String, val applies: Boolean)

class GDPRConsent(val euconsent: String, val applies: Boolean)

class SPCCPAConsent(val consent: CCPAConsent)

class SPGDPRConsent(val consent: GDPRConsent)

class SPConsents(val gdpr: SPGDPRConsent? = null, val ccpa: SPCCPAConsent? = null)

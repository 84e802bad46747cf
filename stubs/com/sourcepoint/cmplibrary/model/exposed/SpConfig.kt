// A stand-in for the Sourcepoint consent library's configuration and consent types (no registry
// serves the library).
package com.sourcepoint.cmplibrary.model.exposed

import model.FranchiseInfo

/** The app's tree holds the configuration as model.FranchiseInfo (with its GPP options). */
typealias SpConfig = FranchiseInfo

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

// A stand-in for the Sourcepoint consent library's action and privacy-manager tab types (no
// registry serves the library).
package com.sourcepoint.cmplibrary.model

import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.ActionType

class ConsentAction(val actionType: ActionType, val campaignType: CampaignType)

enum class PMTab(val key: String) {
    DEFAULT(""),
    PURPOSES("purposes"),
    VENDORS("vendors"),
    FEATURES("features"),
}

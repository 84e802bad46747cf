// A stand-in for the Sourcepoint consent library's action and privacy-manager tab types (no
// registry serves the library).
package com.sourcepoint.cmplibrary.model

import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.ActionType
import consent.ConsentTab

class ConsentAction(val actionType: ActionType, val campaignType: CampaignType)

/** The privacy manager's tabs: the app's tree holds them as consent.ConsentTab. */
typealias PMTab = ConsentTab

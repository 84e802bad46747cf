// A stand-in for the Sourcepoint consent library's consent-message request (no registry serves the
// library): the account, property and campaigns messages are asked for, with the user's ids.
package model

import app.conversions.PrivacyConfig
import com.sourcepoint.cmplibrary.exception.CampaignType
import org.json.JSONObject

data class MessageRequest(
    val accountId: Int,
    val propertyId: Int,
    val propertyHref: String,
    val authId: String?,
    val campaigns: List<CampaignType>,
    val pubData: JSONObject?,
    val privacyConfig: PrivacyConfig?,
)

// A stand-in for the Sourcepoint consent library's native message (no registry serves the library).
package com.sourcepoint.cmplibrary.core.nativemessage

import com.sourcepoint.cmplibrary.exception.CampaignType

class MessageStructure(
    val messageId: Int = 0,
    val campaignType: CampaignType? = null,
    val propertyId: Int = 0,
)

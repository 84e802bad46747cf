package consent

import com.sourcepoint.cmplibrary.exception.CampaignType

/** The privacy laws a consent campaign is run for: the consent library's campaign types. */
typealias ConsentType = CampaignType

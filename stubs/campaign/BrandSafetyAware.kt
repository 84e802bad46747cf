// A stand-in for the Sourcepoint consent library's campaign of a consent message (no registry serves
// the library): the privacy law the message is shown for.
package campaign

import com.sourcepoint.cmplibrary.exception.CampaignType

data class BrandSafetyAware(val campaignType: CampaignType)

package model

import app.privacy.SpGppConfig
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType

/**
 * The consent configuration: its campaigns and the GPP options sent with them, and the account and
 * property the campaigns run for (the consent library's SpConfig).
 */
class FranchiseInfo(
    val consents: List<ConsentEntry> = emptyList(),
    val gppConfig: SpGppConfig? = null,
    val accountId: Int = 0,
    val propertyId: Int = 0,
    val propertyName: String = "",
    val campaignsEnv: CampaignsEnv = CampaignsEnv.PUBLIC,
) {
    /** The laws the campaigns are run for. */
    val campaigns: List<CampaignType>
        get() = consents.map { it.type }
}

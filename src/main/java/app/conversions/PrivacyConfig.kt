package app.conversions

import app.privacy.SpGppConfig as GppConfig
import mapping.GppPrivacyMapper
import model.FranchiseInfo
import app.conversions.PrivacyConfig

/**
 * Converts a FranchiseInfo to a PrivacyConfig, or returns null when there is no CCPA consent entry.
 */
fun FranchiseInfo.toPrivacyConfig() : PrivacyConfig? {
    val gppConfig = this.gppConfig ?: GppConfig()
    val effectiveGppConfig = if (consents.hasCcpaConsent()) gppConfig else null
    return effectiveGppConfig?.let { GppPrivacyMapper.map(it) }
}

/** The GPP options sent with a consent message request, by their wire values ("yes", "no", "na"). */
data class PrivacyConfig(
    val coveredTransaction: String?,
    val optOutOptionMode: String?,
    val serviceProviderMode: String?,
)

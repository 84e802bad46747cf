package mapping

import app.conversions.PrivacyConfig
import app.privacy.SpGppConfig

/** Maps the GPP options of the consent configuration to their wire values. */
object GppPrivacyMapper {
    fun map(config: SpGppConfig): PrivacyConfig = PrivacyConfig(
        coveredTransaction = config.coveredTransaction?.type,
        optOutOptionMode = config.optOutOptionMode?.type,
        serviceProviderMode = config.serviceProviderMode?.type,
    )
}

package com.selmemex.ats.model

/**
 * Represents data related to the UsCa strings.
 * @property version The version of the UsCa data.
 * @property saleOptOutNotice The status of the sale opt-out notice.
 * @property sharingOptOutNotice The status of the sharing opt-out notice.
 * @property sensitiveDataLimitUseNotice The status of the sensitive data limit use notice.
 * @property saleOptOut The status of the sale opt-out.
 * @property sharingOptOut The status of the sharing opt-out.
 * @property sensitiveDataProcessing The list of sensitive data processing consents.
 * @property knownChildSensitiveDataConsents The list of known child sensitive data consents.
 * @property personalDataConsents The personal data consents.
 * @property mspaCoveredTransaction The status of MSPA covered transactions.
 * @property mspaOptOutOptionMode The MSPA opt-out option mode.
 * @property mspaServiceProviderMode The MSPA service provider mode.
 */
data class UsCaData(
    val version: Int?,
    val saleOptOutNotice: Int?,
    val sharingOptOutNotice: Int?,
    val sensitiveDataLimitUseNotice: Int?,
    val saleOptOut: Int?,
    val sharingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: List<Int>?,
    val personalDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {
    /**
     * Checks whether the UsCa values grant consent.
     * @return True if we have consent, false otherwise.
     */
    fun hasConsent(): Boolean = (
            saleOptOutNotice == 1 &&
            sharingOptOutNotice == 1 &&
            sensitiveDataLimitUseNotice in listOf(0, 1) &&
            saleOptOut == 2 &&
            sharingOptOut == 2 &&
            sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0, 0) &&
            knownChildSensitiveDataConsents == listOf(0, 0) &&
            personalDataConsents in listOf(0, 2)
    )

    /**
     * Enumeration of all the UsCa keys.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USCA_VERSION_KEY("IABGPP_USCA_Version"),
        IABGPP_USCA_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USCA_SaleOptOutNotice"),
        IABGPP_USCA_SHARING_OPT_OUT_NOTICE_KEY("IABGPP_USCA_SharingOptOutNotice"),
        IABGPP_USCA_SENSITIVE_DATA_LIMITED_USE_NOTICE_KEY("IABGPP_USCA_SensitiveDataLimitUseNotice"),
        IABGPP_USCA_SALE_OPT_OUT_KEY("IABGPP_USCA_SaleOptOut"),
        IABGPP_USCA_SHARING_OPT_OUT_KEY("IABGPP_USCA_SharingOptOut"),
        IABGPP_USCA_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USCA_SensitiveDataProcessing"),
        IABGPP_USCA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USCA_KnownChildSensitiveDataConsents"),
        IABGPP_USCA_PERSONAL_DATA_CONSENTS_KEY("IABGPP_USCA_PersonalDataConsents"),
        IABGPP_USCA_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USCA_MspaCoveredTransaction"),
        IABGPP_USCA_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USCA_MspaOptOutOptionMode"),
        IABGPP_USCA_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USCA_MspaServiceProviderMode"),
    }
}

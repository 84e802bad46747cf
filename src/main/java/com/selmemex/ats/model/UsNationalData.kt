/*
 * Decides from the US national GPP section values whether identifiers may be sent, for use where
 * no state section applies. hasConsent checks the nullable fields against fixed values, and
 * IabKeys gives the key string for each field.
 */
package com.selmemex.ats.model

/**
 * Holds the IABGPP_USNAT (US national) consent values, used where no state section applies.
 */
data class UsNationalData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val sharingOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val sensitiveDataProcessingOptOutNotice: Int?,
    val sensitiveDataLimitUseNotice: Int?,
    val saleOptOut: Int?,
    val sharingOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: List<Int>?,
    val personalDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {

    /**
     * Most fields must equal one value, but three allow two: both sensitive-data notices may be 0
     * or 1, and personalDataConsents may be 0 or 2. Any null fails, since null equals no number
     * and is in neither list. sensitiveDataProcessing must be twelve zeros, and
     * knownChildSensitiveDataConsents must be exactly [0, 0]; unlike the state sections, the child
     * field here is a list. For example, saleOptOut 1 with everything else matching gives false.
     * Version and the MSPA fields are ignored.
     */
    fun hasConsent(): Boolean {
        return sharingNotice == 1
                && saleOptOutNotice == 1
                && sharingOptOutNotice == 1
                && targetedAdvertisingOptOutNotice == 1
                && sensitiveDataProcessingOptOutNotice in listOf(0, 1)
                && sensitiveDataLimitUseNotice in listOf(0, 1)
                && saleOptOut == 2
                && sharingOptOut == 2
                && targetedAdvertisingOptOut == 2
                && sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                && knownChildSensitiveDataConsents == listOf(0, 0)
                && personalDataConsents in listOf(0, 2)
    }

    /**
     * Sixteen entries, one per constructor field in the same order, including the version and MSPA
     * keys that hasConsent does not use.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USNAT_VERSION_KEY("IABGPP_USNAT_Version"),
        IABGPP_USNAT_SHARING_NOTICE_KEY("IABGPP_USNAT_SharingNotice"),
        IABGPP_USNAT_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USNAT_SaleOptOutNotice"),
        IABGPP_USNAT_SHARING_OPT_OUT_NOTICE_KEY("IABGPP_USNAT_SharingOptOutNotice"),
        IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USNAT_TargetedAdvertisingOptOutNotice"),
        IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY("IABGPP_USNAT_SensitiveDataProcessingOptOutNotice"),
        IABGPP_USNAT_SENSITIVE_DATA_LIMIT_USE_NOTICE_KEY("IABGPP_USNAT_SensitiveDataLimitUseNotice"),
        IABGPP_USNAT_SALE_OPT_OUT_KEY("IABGPP_USNAT_SaleOptOut"),
        IABGPP_USNAT_SHARING_OPT_OUT_KEY("IABGPP_USNAT_SharingOptOut"),
        IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USNAT_TargetedAdvertisingOptOut"),
        IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USNAT_SensitiveDataProcessing"),
        IABGPP_USNAT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USNAT_KnownChildSensitiveDataConsents"),
        IABGPP_USNAT_PERSONAL_DATA_CONSENTS_KEY("IABGPP_USNAT_PersonalDataConsents"),
        IABGPP_USNAT_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USNAT_MspaCoveredTransaction"),
        IABGPP_USNAT_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USNAT_MspaOptOutOptionMode"),
        IABGPP_USNAT_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USNAT_MspaServiceProviderMode")
    }
}

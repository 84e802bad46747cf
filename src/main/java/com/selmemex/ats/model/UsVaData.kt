/*
 * Decides from the Virginia GPP section values whether identifiers may be sent. hasConsent
 * compares the nullable fields with fixed values, and IabKeys gives the key string of each field.
 */
package com.selmemex.ats.model

/**
 * Holds the IABGPP_USVA (Virginia) consent values.
 */
data class UsVaData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val saleOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {

    /**
     * Makes the same checks as the Colorado section, except that the sensitive-data list must hold
     * eight zeros, not seven. Every checked field must match exactly and a null fails. Version and
     * the MSPA fields are ignored, so they may hold anything.
     */
    fun hasConsent(): Boolean {
        return sharingNotice == 1
                && saleOptOutNotice == 1
                && targetedAdvertisingOptOutNotice == 1
                && saleOptOut == 2
                && targetedAdvertisingOptOut == 2
                && sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0)
                && knownChildSensitiveDataConsents == 0
    }

    /**
     * Eleven entries, one per constructor field in the same order, including the keys of fields
     * that hasConsent ignores.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USVA_VERSION_KEY("IABGPP_USVA_Version"),
        IABGPP_USVA_SHARING_NOTICE_KEY("IABGPP_USVA_SharingNotice"),
        IABGPP_USVA_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USVA_SaleOptOutNotice"),
        IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USVA_TargetedAdvertisingOptOutNotice"),
        IABGPP_USVA_SALE_OPT_OUT_KEY("IABGPP_USVA_SaleOptOut"),
        IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USVA_TargetedAdvertisingOptOut"),
        IABGPP_USVA_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USVA_SensitiveDataProcessing"),
        IABGPP_USVA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USVA_KnownChildSensitiveDataConsents"),
        IABGPP_USVA_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USVA_MspaCoveredTransaction"),
        IABGPP_USVA_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USVA_MspaOptOutOptionMode"),
        IABGPP_USVA_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USVA_MspaServiceProviderMode")
    }
}

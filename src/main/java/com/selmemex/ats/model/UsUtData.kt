/*
 * Decides from the Utah GPP section values whether identifiers may be sent. hasConsent compares
 * the nullable fields with fixed values, and IabKeys gives the key string of each field.
 */
package com.selmemex.ats.model

/**
 * Holds the IABGPP_USUT (Utah) consent values.
 */
data class UsUtData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val sensitiveDataProcessingOptOutNotice: Int?,
    val saleOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {

    /**
     * Unlike the Colorado and Virginia checks, Utah also requires
     * sensitiveDataProcessingOptOutNotice to be exactly 1. The sensitive-data list must be exactly
     * eight zeros, so seven zeros, or eight values including a 1, fails. Any null field fails its
     * comparison. Version and the MSPA fields are not read.
     */
    fun hasConsent(): Boolean {
        return sharingNotice == 1
                && saleOptOutNotice == 1
                && targetedAdvertisingOptOutNotice == 1
                && sensitiveDataProcessingOptOutNotice == 1
                && saleOptOut == 2
                && targetedAdvertisingOptOut == 2
                && sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0)
                && knownChildSensitiveDataConsents == 0
    }

    /**
     * Twelve entries, one per constructor field in the same order, whether or not hasConsent reads
     * that field.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USUT_VERSION_KEY("IABGPP_USUT_Version"),
        IABGPP_USUT_SHARING_NOTICE_KEY("IABGPP_USUT_SharingNotice"),
        IABGPP_USUT_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USUT_SaleOptOutNotice"),
        IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USUT_TargetedAdvertisingOptOutNotice"),
        IABGPP_USUT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY("IABGPP_USUT_SensitiveDataProcessingOptOutNotice"),
        IABGPP_USUT_SALE_OPT_OUT_KEY("IABGPP_USUT_SaleOptOut"),
        IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USUT_TargetedAdvertisingOptOut"),
        IABGPP_USUT_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USUT_SensitiveDataProcessing"),
        IABGPP_USUT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USUT_KnownChildSensitiveDataConsents"),
        IABGPP_USUT_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USUT_MspaCoveredTransaction"),
        IABGPP_USUT_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USUT_MspaOptOutOptionMode"),
        IABGPP_USUT_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USUT_MspaServiceProviderMode")
    }
}

/*
 * Decides from the Colorado GPP section values whether identifiers may be sent. The values arrive
 * as nullable fields, hasConsent accepts only one exact combination of them, and IabKeys lists the
 * key string for each field.
 */
package com.selmemex.ats.model

/**
 * Holds the IABGPP_USCO (Colorado) consent values.
 */
data class UsCoData(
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
     * True only when every checked field holds its exact value, and a null anywhere fails its
     * comparison. The sensitive-data list must be exactly seven zeros, so [0,0,0,0,0,0] or
     * [0,0,0,0,0,0,0,1] fails. Version and the three MSPA fields are not checked.
     */
    fun hasConsent(): Boolean {
        return sharingNotice == 1
                && saleOptOutNotice == 1
                && targetedAdvertisingOptOutNotice == 1
                && saleOptOut == 2
                && targetedAdvertisingOptOut == 2
                && sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0)
                && knownChildSensitiveDataConsents == 0
    }

    /**
     * One entry per constructor field, in the same order, including the fields hasConsent ignores.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USCO_VERSION_KEY("IABGPP_USCO_Version"),
        IABGPP_USCO_SHARING_NOTICE_KEY("IABGPP_USCO_SharingNotice"),
        IABGPP_USCO_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USCO_SaleOptOutNotice"),
        IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USCO_TargetedAdvertisingOptOutNotice"),
        IABGPP_USCO_SALE_OPT_OUT_KEY("IABGPP_USCO_SaleOptOut"),
        IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USCO_TargetedAdvertisingOptOut"),
        IABGPP_USCO_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USCO_SensitiveDataProcessing"),
        IABGPP_USCO_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USCO_KnownChildSensitiveDataConsents"),
        IABGPP_USCO_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USCO_MspaCoveredTransaction"),
        IABGPP_USCO_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USCO_MspaOptOutOptionMode"),
        IABGPP_USCO_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USCO_MspaServiceProviderMode")
    }
}

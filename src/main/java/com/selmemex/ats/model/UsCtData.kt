/*
 * A data class that holds nullable IABGPP_USCT values, with a hasConsent check that accepts only
 * one exact combination of them. The nested enum lists a key name for each constructor property.
 */
package com.selmemex.ats.model

/**
 * Holds the IABGPP_USCT consent values.
 */
data class UsCtData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val saleOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: List<Int>?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {

    /**
     * Returns true only when all three notices equal 1, both opt-outs equal 2, and both lists hold
     * only zeros. A null field fails its equality test, so the result is false. List equality also
     * compares length, so seven zeros fail where eight are needed. Version and the three MSPA
     * fields are not checked.
     */
    fun hasConsent(): Boolean {
        return sharingNotice == 1
                && saleOptOutNotice == 1
                && targetedAdvertisingOptOutNotice == 1
                && saleOptOut == 2
                && targetedAdvertisingOptOut == 2
                && sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0)
                && knownChildSensitiveDataConsents == listOf(0, 0, 0)
    }

    /**
     * Has one entry per constructor property, eleven in all, each giving its key name through
     * keyName.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USCT_VERSION_KEY("IABGPP_USCT_Version"),
        IABGPP_USCT_SHARING_NOTICE_KEY("IABGPP_USCT_SharingNotice"),
        IABGPP_USCT_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USCT_SaleOptOutNotice"),
        IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USCT_TargetedAdvertisingOptOutNotice"),
        IABGPP_USCT_SALE_OPT_OUT_KEY("IABGPP_USCT_SaleOptOut"),
        IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USCT_TargetedAdvertisingOptOut"),
        IABGPP_USCT_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USCT_SensitiveDataProcessing"),
        IABGPP_USCT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USCT_KnownChildSensitiveDataConsents"),
        IABGPP_USCT_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USCT_MspaCoveredTransaction"),
        IABGPP_USCT_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USCT_MspaOptOutOptionMode"),
        IABGPP_USCT_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USCT_MspaServiceProviderMode")
    }
}

package com.selmemex.ats.model

/** The privacy law whose consent decides whether identifiers may be sent. */
enum class LegalRule(val logMessage: String) {
    NONE("no legal rule (opt-out)"),
    GDPR("GDPR (TCF)"),
    USP1("CCPA (US Privacy string)"),
    GPP("GPP (US state sections)")
}

package com.selmemex.ats.model

/**
 * The identity envelopes the ATS service hands out for one identifier: the main envelope (type 19)
 * and the partner envelopes of type 24 and 25. Each one may be missing.
 */
data class Envelope(
    var envelope: String? = null,
    var envelope24: String? = null,
    var envelope25: String? = null
)

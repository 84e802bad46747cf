package com.selmemex.ats.model

/** Whether the deal ids can be served from the cached bloom filters. */
enum class DealIDStatus {
    FULL,
    PARTIAL,
    OFFLINE,
    ERROR
}

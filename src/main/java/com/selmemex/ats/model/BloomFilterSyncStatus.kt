package com.selmemex.ats.model

/** How far the cached deal bloom filters match the active deals. */
enum class BloomFilterSyncStatus {
    FULL,
    PARTIAL,
    ERROR
}

package com.selmemex.ats.model

/**
 * Records that an identifier (by its row id) matched a deal's bloom filter (table
 * `identifier_deal`).
 */
data class IdentifierDeal(
    val userId: Long,
    val dealId: String
)

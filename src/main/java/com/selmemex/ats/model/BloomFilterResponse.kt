/*
 * Carries a bloom filter's metadata (its sizes, hash count, salt, accuracy and timestamps) as a
 * serializable data class whose fields are all nullable, so null values decode.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class BloomFilterResponse(
    val dealId: String?,
    val dealName: String?,
    val marketerName: String?,
    val marketerEmail: String?,
    val status: String?,
    val version: Int?,
    val inputSize: Int?,
    val sizeInBytes: Long?,
    val dateCreated: Long?,
    val expiryDate: Long?,
    val hashCount: Int?,
    val salt: String?,
    val creator: String?,
    val accuracy: Double?
)

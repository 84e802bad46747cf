package com.selmemex.ats.model

/**
 * A deal's bloom filter as stored (table `bloom_filter`): its metadata from the active-deals list,
 * and the path of the downloaded filter file once it is there.
 */
data class BloomFilterData(
    val dealId: String,
    val filePath: String? = null,
    val dealName: String? = null,
    val status: String? = null,
    val version: Int? = null,
    val expiryDate: Long? = null,
    val salt: String? = null,
    val inputSize: Int? = null,
    val sizeInBytes: Long? = null,
    val dateCreated: Long? = null,
    val accuracy: Double? = null,
    val creator: String? = null
)

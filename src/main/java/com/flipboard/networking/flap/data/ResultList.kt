package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * @suppress
 */
@Serializable
data class ResultList<T>(val results: List<T>)

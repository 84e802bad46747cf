/*
 * Serializable wrapper holding the list of envelope models under a single envelopes key.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class EnvelopeResponse(val envelopes: List<EnvelopeResponseModel>)

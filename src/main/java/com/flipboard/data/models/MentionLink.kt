package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * Data model for [MentionLink] to represent mentions in a text.
 *
 */
@Serializable
data class MentionLink(
    val id: String,                      // ID of the mentioned entity
    val textLoc: List<Int>,             // Text location of the mention
    val type: String = "user",          // Type of mention (default is "user")
)

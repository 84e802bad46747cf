/*
 * Holds optional comment fields decoded with kotlinx.serialization, each bound by SerialName to a
 * JSON key of the same name. Every property is private with no accessor here, so other code reads
 * the values only through generated data class members such as equals and toString.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing JSON key decodes without error.
 */
@Serializable
data class CommentDetails(
    @SerialName("strippedTitle")
    private val strippedTitle: String? = null,
    @SerialName("plainText")
    private val plainText: String? = null,
    @SerialName("sourceMagazineURL")
    private val sourceMagazineURL: String? = null,
    @SerialName("title")
    private val title: String? = null,
    @SerialName("id")
    private val id: String? = null,
    @SerialName("authorUsername")
    private val authorUsername: String? = null,
    @SerialName("hostDisplayName")
    private val hostDisplayName: String? = null,
    @SerialName("message")
    private val message: String? = null,
    @SerialName("imageURL")
    private val imageURL: String? = null,
)

/*
 * Holds one item record decoded by kotlinx.serialization, which may nest further items through
 * referredByItems.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any field still succeeds, leaving
 * nulls, zeros or false.
 */
@Serializable
data class Item(
    val id: String? = null,
    val type: String? = null,
    val service: String? = null,
    val text: String? = null,
    val dateCreated: Long = 0,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val authorDescription: String? = null,
    val authorImage: Image? = null,
    val commentCount: Int = 0,
    val referredByItems: List<Item>? = null,
    val userid: String? = null,
    val sectionLinks: List<SectionLink>? = null,
    val sourceURL: String? = null,
    val hidden: Boolean = false,
    val canDelete: Boolean = false
)

/*
 * Turns a deserialized activity record into an Activity: toActivity resolves the type string,
 * buildItem resolves type and service into a BrandSafetyAware, and the type picks the wrapper. An
 * unresolved type or service, or a comment without id or text, yields null instead of a partial
 * object.
 */
package com.flipboard.networking.flap.response

import eb.ActionDispatcher
import eb.ActivityType
import eb.Activity
import eb.BrandSafetyAware
import eb.ViewFinders
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import kotlinx.serialization.Serializable
import vn.LogTag
import app.feed.ServiceType

/**
 * Every field has a default, so a record missing any key still deserializes.
 */
@Serializable
data class ActivityInfoResponse(
    val id: String? = null,
    val type: String? = null,
    val service: String? = null,
    val userid: String? = null,
    val authorUsername: String? = null,
    val authorDisplayName: String? = null,
    val authorDescription: String? = null,
    val authorImage: Image? = null,
    val text: String? = null,
    val sectionLinks: List<SectionLink>? = null,
    val commentCount: Int = 0,
    val referredByItems: List<ActivityItemResponse>? = null,
    val dateCreated: Long? = null,
    val hidden: Boolean = false,
    val canDelete: Boolean = false
) {

    /**
     * Resolves type again because it is called on its own; any name that matches no constant
     * returns null.
     */
    private fun buildItem(): BrandSafetyAware? {
        val activityType = LogTag.logIfNull(type.toEnum<ActivityType>()) { "invalid type: $type" } ?: return null
        val serviceType = LogTag.logIfNull(service.toEnum<ServiceType>()) { "invalid service: $service" } ?: return null
        val validImage = authorImage?.toValidImage()
        return BrandSafetyAware(activityType, serviceType, userid, authorUsername, authorDisplayName, authorDescription, validImage)
    }

    fun toActivity(): Activity? {
        // Matching is exact and case-sensitive: "like" gives ActivityType.like, while "Like" or "
        // like" gives null.
        val type = LogTag.logIfNull(type.toEnum<ActivityType>()) { "invalid type: ${this.type}" } ?: return null
        return when (type) {
            ActivityType.like -> {
                buildItem()?.let { ActionDispatcher(it) }
            }
            // The return null inside the argument list exits toActivity itself, not just the let
            // block.
            ActivityType.comment -> {
                // Comments without an id or text are dropped
                buildItem()?.let { item ->
                    ViewFinders(
                        item,
                        id ?: return null,
                        text ?: return null,
                        sectionLinks?.mapNotNull { it.toValidSectionLink() },
                        dateCreated,
                        canDelete
                    )
                }
            }
            else -> null
        }
    }
}

/** Matches a non-blank string against the enum constant names; null when nothing matches. */
private inline fun <reified T : Enum<T>> String?.toEnum(): T? =
    if (!this.isNullOrBlank()) enumValues<T>().firstOrNull { it.name == this } else null

/*
 * Serializable subsection data that resolveLink turns into a FeedSection by pairing the inherited
 * link with a LinkType looked up from the linkType string.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable
import eb.FeedSection2 as FeedSection
import eb.FeedSectionType as LinkType
import vn.LogTag

@Serializable
data class BoardSubsectionInfoResponse(
    override val remoteid: String? = null,
    override val feedType: String? = null,
    override val service: String? = null,
    override val title: String? = null,
    override val description: String? = null,
    override val image: Image? = null,
    val linkType: String? = null,
) : SectionLinkSource {

    fun resolveLink(): FeedSection? {
        val link = convert() ?: return null

        // The lookup matches enum names exactly and is case-sensitive, so a null, blank or unknown
        // name leaves searchType null.
        val searchType = linkType?.takeUnless { it.isBlank() }
            ?.let { linkTypeName ->
                LinkType.values().find { it.name == linkTypeName }
            }
        // A null from this check ends resolution, so a FeedSection is built only when both the
        // link and the type exist.
        val type = LogTag.validate(searchType) { "invalid linkType: $linkType" } ?: return null

        return FeedSection(
            link = link,
            type = type,
        )
    }
}

package sectionlink

import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.response.SectionLink

/** Turns a section link as the content API describes it into a checked [ValidSectionLink]. */
object SectionLinkValidator {
    /** The checked link, or null when [link] names no section (no remote id). */
    fun validate(link: SectionLink): ValidSectionLink? {
        val remoteId = link.remoteid?.takeIf { it.isNotBlank() } ?: return null
        return ValidSectionLink(
            remoteId = remoteId,
            type = link.type ?: "unknown",
            feedType = link.feedType,
            title = link.title,
            description = link.description,
            imageUrl = link.imageURL,
            userId = link.userID,
            username = link.username,
            service = link.service,
            isPrivate = link.`private`,
            inReplyToAuthor = link.inReplyToAuthor,
            referringText = link.referringText,
            referringTextLoc = link.referringTextLoc,
        )
    }
}

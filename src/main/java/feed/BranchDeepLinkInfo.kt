package feed

import com.flipboard.data.models.BranchProperties

/**
 * What a Branch link that opened the app points at: the section to open and the link that
 * referred the user.
 */
data class BranchDeepLinkInfo(
    val sectionId: String?,
    /** The referring link, kept as the source of the launch. */
    val linkType: String?,
    /** True when the app was opened by a tap on the link. */
    val isFirstLaunch: Boolean,
) {
    companion object {
        /** The link's target, or null when the app was not opened by a tap on a Branch link. */
        fun from(properties: BranchProperties): BranchDeepLinkInfo? =
            if (properties.clickedBranchLink) {
                BranchDeepLinkInfo(properties.remoteId, properties.referringLink, true)
            } else {
                null
            }
    }
}

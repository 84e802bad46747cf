package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Matches the collection of Branch link properties passed to our app upon dynamic link open
 * @param remoteId The remote ID corresponding to a clicked article link
 * @param sectionTitle Section title passed with the link
 * @param userFromSectionId If this link came from a user, this is their user section ID
 * @param userFromId Defaults to [userFromSectionId] without its "flipboard/user%2F" prefix
 * @param userName Name of the user the link came from
 * @param userImageUrl Image url of the user the link came from
 * @param clickedBranchLink Whether the Branch link was clicked
 * @param referringLink The link that referred to the Branch link
 */
@Serializable
class BranchProperties(
    @SerialName("remote_id") val remoteId: String? = null,
    @SerialName("section_title") val sectionTitle: String? = null,
    @SerialName("from_user") val userFromSectionId: String? = null,
    @SerialName("from_user_id") val userFromId: String? = userFromSectionId?.replace("flipboard/user%2F", ""),
    @SerialName("from_user_name") val userName: String? = null,
    @SerialName("from_user_image") val userImageUrl: String? = null,
    @SerialName("+clicked_branch_link") val clickedBranchLink: Boolean = false,
    @SerialName("~referring_link") val referringLink: String? = null,
)

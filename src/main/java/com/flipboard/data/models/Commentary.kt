/*
 * Models one serializable commentary entry; every constructor field defaults to null, so decoding
 * tolerates absent keys. The companion extension keeps the entries whose type equals the COMMENT
 * string, preserving their order.
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Commentary(
    val id           : String? = null,
    val type         : String? = null,
    val service      : String? = null,
    val text         : String? = null,
    val dateCreated  : Long?   = null,

    val authorDisplayName  : String? = null,
    val authorUsername     : String? = null,
    val authorDescription  : String? = null,
    val authorImage        : ValidImage? = null,
    val numChildComments   : Int? = null,
    val referredByItems    : List<Commentary>? = null,
    val userId             : String? = null,
    val sectionLinks       : List<ValidSectionLink>? = null,

    val sourceURL   : String?  = null,
    val isHidden    : Boolean? = null,
    val canDelete   : Boolean? = null
) {

    /**
     * True only once parentCommentId has been set, since it starts null.
     */
    fun hasParentCommentId(): Boolean = parentCommentId != null

    /**
     * As a body property it is excluded from the data-class equals, hashCode, toString and copy,
     * so copies reset it to null.
     */
    var parentCommentId: String?  = null

    companion object {
        fun List<Commentary>.filterComments(): List<Commentary> {
            val commentaries: MutableList<Commentary> = mutableListOf()

            // Keep only items of the comment type
            this.forEach {
                // An entry with a null type never matches.
                if (it.type == CommentaryType.COMMENT.type) {
                    commentaries.add(it)
                }
            }

            return commentaries
        }
    }


}

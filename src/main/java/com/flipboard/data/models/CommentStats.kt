/*
 * Serializable comment, like and share counts; each is null when absent.
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentStats(
    val commentCount: Int? = null,
    val likeCount: Int? = null,
    val shareCount: Int? = null
)

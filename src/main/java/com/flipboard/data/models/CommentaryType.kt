/*
 * Maps each commentary kind to the lowercase string compared against Commentary.type.
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class CommentaryType(val type: String) {
    COMMENT("comment"),
    FACEPILE("facepile"),
    LIKE("like"),
    SHARE("share")
}

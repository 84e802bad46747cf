package com.flipboard.networking.flap.response

import eb.FilterGroup
import eb.FilterMode
import eb.FilterSection
import kotlinx.serialization.Serializable
import vn.LogTag

@Serializable
data class BoardFilterResponse(
    val type: String? = null,
    val expressions: List<BoardFilterResponse>? = null,
    val function: String? = null,
    val arguments: List<String>? = null,
) {
    fun toFilter(): FilterGroup? {
        val type = LogTag.validate(
            type?.takeUnless { it.isBlank() }
                ?.let { filterModeType -> FilterMode.values().firstOrNull { it.name == filterModeType } }
        ) { "invalid type: $type" } ?: return null
        val expressions = expressions?.mapNotNull { it.toFilter() }
        val filter = function?.takeUnless { it.isBlank() }
            ?.let { function -> FilterSection.values().firstOrNull { it.name == function } }
        val arguments = arguments

        return FilterGroup(type, expressions, filter, arguments)
    }
}

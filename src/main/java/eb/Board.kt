package eb

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** How the feed of a custom board is ordered, by the names the server takes. */
enum class BoardRanking {
    personalized,
    age,
}

/** What a board section is to its board: a source of content, or a section used by a filter. */
enum class FeedSectionType {
    source,
    filter,
}

/** One section of a board: the link to it and what it is to the board. */
class FeedSection2(
    val link: SectionLinkModel,
    val type: FeedSectionType,
) {
    val remoteId: String
        get() = link.remoteId
    val feedType: FeedType?
        get() = link.feedType
    val title: String
        get() = link.title
    val image
        get() = link.image
}

/** How the expressions (or the sections) of a filter group are combined. */
enum class FilterMode {
    AND,
    ANY,
    NONE,
}

/** What a filter group's arguments name. */
enum class FilterSection {
    sections,
}

/**
 * A board's filter: either a group of filter expressions combined by [mode], or a leaf naming
 * sections ([function] with its [arguments]), e.g. ANY(sections a, b) to include, NONE(...) to
 * exclude.
 */
class FilterGroup(
    val mode: FilterMode,
    val groups: List<FilterGroup>?,
    val function: FilterSection?,
    val arguments: List<String>?,
) {
    /** The section ids a leaf names. */
    val sectionIds: List<String>?
        get() = arguments

    /** The filter in the form the server takes (the same keys it sends back). */
    fun toJson(): JsonElement {
        val fields = LinkedHashMap<String, JsonElement>()
        fields["type"] = JsonPrimitive(mode.name)
        groups?.let { list -> fields["expressions"] = JsonArray(list.map { it.toJson() }) }
        function?.let { fields["function"] = JsonPrimitive(it.name) }
        arguments?.let { list -> fields["arguments"] = JsonArray(list.map { JsonPrimitive(it) }) }
        return JsonObject(fields)
    }

    companion object {
        /** A leaf naming [sectionIds] under [mode]. */
        fun create(mode: FilterMode, section: FilterSection, sectionIds: List<String>): FilterGroup =
            FilterGroup(mode, null, section, sectionIds)

        /** A group combining [groups] under [mode]. */
        fun combine(mode: FilterMode, groups: List<FilterGroup>): FilterGroup =
            FilterGroup(mode, groups, null, null)
    }
}

/** A custom board ("custom feed"): its section link, id, version, ranking, sections and filter. */
class Board(
    val boardMeta: SectionLinkModel,
    val boardId: String,
    val version: Int,
    val ranking: BoardRanking,
    val subsections: List<FeedSection2>,
    val filter: FilterGroup?,
) {
    val id: String
        get() = boardId
    val remoteId: String
        get() = boardMeta.remoteId
    val title: String
        get() = boardMeta.title
    val description: String?
        get() = boardMeta.description
    val sections: List<FeedSection2>
        get() = subsections
    val filterGroup: FilterGroup?
        get() = filter
}

/** An RSS feed the server knows (found or added by its URL). */
class RssFeed(val sectionLink: SectionLinkModel) {
    val remoteId: String
        get() = sectionLink.remoteId
    val title: String
        get() = sectionLink.title
    val image
        get() = sectionLink.image
}

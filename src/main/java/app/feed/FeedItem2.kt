/*
 * Base feed item holding a type string and a PostCore; every shared property is a getter that
 * reads the current core, so a subclass that overrides core, as SelreDexItem does, redirects all
 * of them at once.
 */
package app.feed

import com.flipboard.data.models.ValidSectionLink

open class FeedItem2<T>(
    val type: String,
    open val core: PostCore<T>,
) {

    enum class ItemSize { Small, Medium, Large, FullPage, Undefined }

    companion object

    open val status: StatusItem<T>?
        get() = core.status

    open val label: String?
        get() = core.label

    open val timestamp: Long?
        get() = core.timestamp

    open val size: ItemSize?
        get() = core.size

    open val isEnabled: Boolean
        get() = core.isEnabled

    open val subtitle: String?
        get() = core.subtitle

    open val service: String?
        get() = core.service

    /**
     * Unlike the other pass-through properties, value is non-null as far as T allows, so the core
     * must always supply it.
     */
    open val value: T
        get() = core.value

    open val primarySectionLink: ValidSectionLink?
        get() = core.primarySectionLink

    open val count: Int?
        get() = core.count

    open val imageUrl: String?
        get() = core.imageUrl

    open val slug: String?
        get() = core.slug
}

/*
 * A UrlItem whose type is fixed to synthetic-client-unknown-item-type and which adds nothing.
 */
package app.feed

class UnknownItem<T>(
    core: PostCore<T>,
    sourceUrl: String,
    openUrl: String
) : UrlItem<T>("synthetic-client-unknown-item-type", core, sourceUrl, openUrl)

/*
 * Sealed base that adds sourceUrl and openUrl; its subclasses must be in this package and module.
 */
package app.feed

sealed class UrlItem<T>(
   type: String,
   core: PostCore<T>,
   val sourceUrl: String,
   val openUrl: String
   ) : FeedItem2<T>(type, core)

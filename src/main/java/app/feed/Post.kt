/*
 * Defines an item of type "post" that takes author fields from an Author2 and content fields from
 * a PostItemCore.
 */
package app.feed

import com.flipboard.data.models.ValidImage

open class Post<T>(
  core: PostCore<T>,
  sourceUrl: String,
  openUrl: String,
  private val author: Author2,
  private val postItemCore: PostItemCore<T>,
): UrlItem<T>(
  type = "post",
  core = core,
  sourceUrl = sourceUrl,
  openUrl = openUrl
), AuthorInfo {
  override val authorName get() = author.authorName
  override val authorSectionLink get() = author.authorSectionLink

  /**
   * Open getters let subclasses replace these values; by default they read the post item core.
   */
  open val title: String
    get() = postItemCore.title
  open val excerpt: String?
    get() = postItemCore.excerpt
  open val images: List<ValidImage>?
    get() = postItemCore.images
}

/*
 * Concrete Post that adds nothing, forwarding every constructor argument by name to Post.
 */
package app.feed

class SimplePost<T : Any>(
  core: PostCore<T>,
  author: Author2,
  postItemCore: PostItemCore<T>,
  sourceUrl: String,
  openUrl: String,
): Post<T>(
  core = core,
  sourceUrl = sourceUrl,
  openUrl = openUrl,
  author = author,
  postItemCore = postItemCore,
)

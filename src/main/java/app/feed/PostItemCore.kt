/*
 * Plain holder for a post's title, excerpt, AMP link, images and videos.
 */
package app.feed

import com.flipboard.data.models.ValidImage

class PostItemCore<T>(
  val title: String,
  val excerpt: String?,
  val ampUrl: String?,
  val images: List<ValidImage>?,
  val videos: List<Video<T>>?,
) { }

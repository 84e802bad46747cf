package app.feed

import com.flipboard.data.models.ValidImage

/** A video file the app plays itself. */
class VideoItem<T>(
    core: PostCore<T>,
    val sourceUrl: String,
    val webUrl: String,
    title: String?,
    excerpt: String?,
    coverImage: ValidImage?,
    author: Author2,
    val duration: Int?,
    val mimeType: String?,
    val videoUrl: String,
) : Video<T>("video", core, title, excerpt, coverImage, author)

package app.feed

import com.flipboard.data.models.ValidImage

/** A YouTube video; [videoId] is the video's URL or id as the item gives it. */
class YoutubeVideoItem<T>(
    core: PostCore<T>,
    title: String,
    excerpt: String?,
    coverImage: ValidImage?,
    author: Author2,
    val videoId: String,
) : Video<T>("video", core, title, excerpt, coverImage, author)

/*
 * Suspend function object that builds a single MediaItem from the chosen article's fields and
 * emits it to viewModel.status when invoked. isCaptioned picks the variant: CaptionedItem keeps
 * caption and an image flag, and FlipLinkItem keeps thumbnail and title. Each branch ignores the
 * fields that belong only to the other branch. The scope argument is not used.
 */
package app.compose.singletons

import kotlinx.coroutines.CoroutineScope

class SelectedArticleContinuation(
    private val isCaptioned: Boolean,
    private val viewModel: CreateFlipViewModel,
    private val type: String,
    private val url: String,
    private val caption: String,
    private val flipAttributionName: String,
    private val itemAttributionName: String,
    private val flipAttributionAvatar: String,
    private val itemSocialId: String,
    private val dateCreated: Long,
    private val itemThumbnail: String,
    private val itemTitle: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (isCaptioned) {
            // isImage is true only for the exact lowercase string "image"; the section's remoteId
            // is read at emit time and is null when viewModel.section is null.
            viewModel.status.emit(
                FlipItem.CaptionedItem(
                    url,
                    caption,
                    (type == "image"),
                    flipAttributionName,
                    itemAttributionName,
                    flipAttributionAvatar,
                    viewModel.section?.remoteId,
                    itemSocialId,
                    dateCreated
                )
            )
        } else {
            viewModel.status.emit(
                FlipItem.FlipLinkItem(
                    url,
                    itemThumbnail,
                    itemTitle,
                    flipAttributionName,
                    itemAttributionName,
                    flipAttributionAvatar,
                    viewModel.section?.remoteId,
                    itemSocialId,
                    dateCreated
                )
            )
        }
    }
}

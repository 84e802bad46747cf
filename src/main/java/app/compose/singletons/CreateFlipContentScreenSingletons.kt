/*
 * Holds the create flip content screen's composable lambdas as fields of one object, so each
 * lambda is a single instance shared by every caller rather than rebuilt on each composition. Two
 * fields are layout helpers. The rest call the item composables with fixed sample values and
 * string resources so those items can be previewed without real data.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

/**
 * Object to hold the top-level composable lambdas of the create flip content screen
 */
object CreateFlipContentScreenSingletons {
    /**
     * The LazyItemScope receiver means this lambda fits only where lazy list item content is
     * expected, where it adds a fixed 12 dp vertical gap between entries.
     */
    val spacerContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
    /**
     * Draws nothing; it fills a composable slot that must be supplied when no content should
     * appear there.
     */
    val emptyContent: @Composable () -> Unit = {
        /* Empty composable */
    }

    // Previews
    val captionPreview: @Composable () -> Unit = {
        ExistingStatus(
            captionedItem = FlipItem.CaptionedItem(
                url = "",
                caption = "Caption",
                isImage = false,
                flipAttributionName = "Flip Name",
                itemAttributionName = "Author Name",
                flipAttributionAvatar = null,
                fromSectionId = null,
                itemSocialId = null,
                dateCreated = 0L,
            ),
            onRemoveRequested = {},
        )
    }

    /**
     * Uses the same sample captioned item as captionPreview and differs only in passing null
     * instead of an empty lambda for onRemoveRequested, so ExistingStatus is previewed with no
     * removal callback.
     */
    val captionPreviewWithoutFlag: @Composable () -> Unit = {
        ExistingStatus(
            captionedItem = FlipItem.CaptionedItem(
                url = "",
                caption = "Caption",
                isImage = false,
                flipAttributionName = "Flip Name",
                itemAttributionName = "Author Name",
                flipAttributionAvatar = null,
                fromSectionId = null,
                itemSocialId = null,
                dateCreated = 0L,
            ),
            onRemoveRequested = null,
        )
    }

    /**
     * Passes null for image and publisherAvatar and 0 for articleDate, so SelectedWebsite is
     * previewed without those values.
     */
    val titleDescriptionPreview: @Composable () -> Unit = {
        SelectedWebsite(
            website = FlipItem.ArticleItem(
                url = "",
                title = "Title",
                description = "Description",
                author = "Author",
                image = null,
                publisherName = "Publisher Name",
                publisherAvatar = null,
                articleDate = 0L,
            ),
            onRemoveRequested = {},
        )
    }

    /**
     * Previews ExistingArticle with a sample flip link whose thumbnail, avatar, section id and
     * social id are all null.
     */
    val articleTitlePreview: @Composable () -> Unit = {
        ExistingArticle(
            flipLinkItem = FlipItem.FlipLinkItem(
                url = "",
                itemThumbnail = null,
                itemTitle = "Article Title",
                flipAttributionName = "Flip Name",
                itemAttributionName = "Item Attribution",
                flipAttributionAvatar = null,
                fromSectionId = null,
                articleSocialId = null,
                dateCreated = 0L,
            ),
            onRemoveRequested = {},
        )
    }

    /**
     * This preview and flipLoadingPreview both use ProcessingItemLoading and differ only in the
     * string resources for title and caption; onDelete does nothing.
     */
    val processingStatePreview: @Composable () -> Unit = {
        ProcessingItemLoading(
            title = stringResource(id = R.string.flip_compose_loading_state_processing_title),
            caption = stringResource(id = R.string.flip_compose_loading_state_processing_description),
            onDelete = {}
        )
    }

    /**
     * Shares its error title resource with errorStatePreview but takes the image-specific error
     * description as its caption.
     */
    val errorImagePreview: @Composable () -> Unit = {
        ProcessingItemError(
            title = stringResource(id = R.string.flip_compose_loading_state_error_title),
            caption = stringResource(id = R.string.flip_compose_loading_state_error_image_description),
            onDelete = {}
        )
    }

    /**
     * Shows the flip-stage loading text in place of the processing-stage text.
     */
    val flipLoadingPreview: @Composable () -> Unit = {
        ProcessingItemLoading(
            title = stringResource(id = R.string.flip_compose_loading_state_flip_title),
            caption = stringResource(id = R.string.flip_compose_loading_state_flip_description),
            onDelete = {}
        )
    }

    /**
     * Reads its caption from a format-string resource through the formatArgs overload of
     * stringResource.
     */
    val errorStatePreview: @Composable () -> Unit = {
        ProcessingItemError(
            title = stringResource(id = R.string.flip_compose_loading_state_error_title),
            caption = stringResource(
                id = R.string.flip_compose_loading_state_error_web_description_format,
                formatArgs = *arrayOf()
            ),
            onDelete = {}
        )
    }
}

package app.compose.singletons

import androidx.compose.foundation.layout.p_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R
import v.g0_2
import w.b_2

/**
 * Object to hold the top-level composable lambdas of the create flip content screen
 */
object CreateFlipContentScreenSingletons {
    val spacerContent: Function3<b_2, Composer, Int, Unit> =
        composableLambdaInstance(570015145, false) { _, _, _ ->

            g0_2.a(p_2.n(Modifier, 12.dp))
        }
    val emptyContent: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-244253264, false) { _, _ ->
            /* Empty composable */
        }

    // Previews
    val captionPreview: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-490710705, false) { _, _ ->
            showExistingStatus(
                caption = FlipItem.CaptionedItem(
                    id = "",
                    caption = "Caption",
                    attachedToFlip = true,
                    domainTitle = "Flip Name",
                    displayName = "Author Name",
                    domainName = "",
                    attributionDescription = "",
                    deleteUrl = "",
                    backendId = 0L,
                ),
                onSelect = {},
            )
        }

    val captionPreviewWithoutFlag: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1831830556, false) { _, _ ->
            showExistingStatus(
                caption = FlipItem.CaptionedItem(
                    id = "",
                    caption = "Caption",
                    attachedToFlip = false,
                    domainTitle = "Flip Name",
                    displayName = "Author Name",
                    domainName = "",
                    attributionDescription = "",
                    deleteUrl = "",
                    backendId = 0L,
                ),
                onSelect = {},
            )
        }

    val titleDescriptionPreview: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-10063859, false) { _, _ ->
            showSelectedWebsite(
                existingItem = FlipItem.ArticleItem(
                    id = "",
                    title = "Title",
                    description = "Description",
                    authorDisplayName = "Author",
                    feedItemUrl = "",
                    publisherName = "Publisher Name",
                    deleteUrl = "",
                    backendId = 0L,
                ),
                onDeleteSelect = {},
            )
        }

    val articleTitlePreview: Function2<Composer, Int, Unit> =
        composableLambdaInstance(365591682, false) { _, _ ->
            showExistingArticle(
                existingItem = FlipItem.FlipLinkItem(
                    id = "",
                    feedItemUrl = "",
                    articleTitle = "Article Title",
                    flipName = "Flip Name",
                    itemAttributionDescription = "Item Attribution",
                    descriptionDomainTitle = "",
                    domainName = "",
                    deleteUrl = "",
                    backendId = 0L,
                ),
                onSelect = {},
            )
        }

    val processingStatePreview: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2045377062, false) { _, _ ->
            showProcessingItemLoading(
                processingItemTitle = stringResource(id = R.string.flip_compose_loading_state_processing_title),
                processingItemDescription = stringResource(id = R.string.flip_compose_loading_state_processing_description),
                onCancel = {}
            )
        }

    val errorImagePreview: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-164226356, false) { _, _ ->
            showProcessingItemError(
                processingItemErrorTitle = stringResource(id = R.string.flip_compose_loading_state_error_title),
                processingItemErrorDescription = stringResource(id = R.string.flip_compose_loading_state_error_image_description),
                onRemove = {}
            )
        }

    val flipLoadingPreview: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1013463559, false) { _, _ ->
            showProcessingItemLoading(
                processingItemTitle = stringResource(id = R.string.flip_compose_loading_state_flip_title),
                processingItemDescription = stringResource(id = R.string.flip_compose_loading_state_flip_description),
                onCancel = {}
            )
        }

    val errorStatePreview: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1810791103, false) { _, _ ->
            showProcessingItemError(
                processingItemErrorTitle = stringResource(id = R.string.flip_compose_loading_state_error_title),
                processingItemErrorDescription = stringResource(
                    id = R.string.flip_compose_loading_state_error_web_description_format,
                    formatArgs = *arrayOf()
                ),
                onRemove = {}
            )
        }
}

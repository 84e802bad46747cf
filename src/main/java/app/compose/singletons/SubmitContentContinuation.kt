/*
 * Suspend function object that sends the composed flip through flapService.shareWithComment and
 * reports the outcome. It reads the mentions and trimmed text from mentionEditor and encodes each
 * mention as its own JSON string. An error result is turned into a RuntimeException. The result
 * callbacks are launched on the main dispatcher, while the submitting flag is cleared on the
 * calling coroutine.
 */
package app.compose.singletons

import app.feed.MentionEditor
import app.json.settings.JsonSettings
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mapping.mapCatching
import network.NetworkResult

class SubmitContentContinuation(
    private val mentionEditor: MentionEditor,
    private val viewModel: CreateFlipViewModel,
    private val item: FlipItem,
    private val magazine: Magazine?,
    private val onResult: (String?, Throwable?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val mentions = mentionEditor.toMentionLinks()
        // One JSON string per mention; with no mentions the list is empty and the request still
        // goes out.
        val encodedMentions =
            mentions.map { mentionLink ->
                JsonSettings.json.encodeToString(MentionLink.serializer(), mentionLink)
            }
        val trimmedText = mentionEditor.getTrimmedText()

        var error: Throwable? = null

        // oid is empty for items that are not a MediaItem, and url is empty for SimpleItem;
        // without a magazine the service falls back to viewModel.targetServiceId and target is
        // null.
        val result =
            viewModel.flapService
                .shareWithComment(
                    text = trimmedText,
                    oid = (item as? FlipItem.MediaItem)?.itemSocialId ?: "",
                    target = magazine?.magazineTarget,
                    url = (item as? FlipItem.UrlItem)?.url ?: "",
                    service = magazine?.service ?: viewModel.targetServiceId,
                    userId = viewModel.userInfoProvider.uid,
                    magazineUserId = magazine?.magazineUserId,
                    link = encodedMentions
                )
                .mapCatching { it }

        (result as? NetworkResult.Error)?.let { failure ->
            error = RuntimeException(failure.message ?: "Flip failed (${failure.code})")
        }

        // Report the outcome on the main thread
        scope.launch (Dispatchers.Main) {
            // The bridge call happens only when a magazine is set, and it passes whether any text
            // was entered along with the number of mentions.
            magazine?.let {
                viewModel.submitFlipBridge(
                    magazine,
                    trimmedText.isNotEmpty(),
                    mentions.size
                )
            }
            // The callback receives the magazine title, which is null without a magazine, and
            // error, which stays null unless the result was NetworkResult.Error; the error message
            // falls back to "Flip failed (code)".
            onResult(magazine?.title, error)
        }
        // launch returns immediately, so this reset can run before the main-thread block has
        // called onResult.
        viewModel.submitting.value = false
    }
}

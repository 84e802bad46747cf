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
        val encodedMentions =
            mentions.map { mentionLink ->
                JsonSettings.json.encodeToString(MentionLink.serializer(), mentionLink)
            }
        val trimmedText = mentionEditor.getTrimmedText()

        var error: Throwable? = null

        val result =
            viewModel.flapService
                .submitContent(
                    content = trimmedText,
                    referralId = (item as? FlipItem.MediaItem)?.itemSocialId,
                    target = magazine?.magazineTarget,
                    targetUrl = (item as? FlipItem.UrlItem)?.url ?: "",
                    service = magazine?.service ?: viewModel.getTargetServiceId(),
                    creator = viewModel.userInfoProvider.getUserId(),
                    provider = magazine?.magazineUserId,
                    mentions = encodedMentions
                )
                .mapCatching { it }

        (result as? NetworkResult.Failure)?.let { failure ->
            error = failure.value
        }

        // Report the outcome on the main thread
        scope.launch (Dispatchers.Main) {
            magazine?.let {
                viewModel.submitFlipBridge(
                    magazine,
                    trimmedText.isNotEmpty(),
                    mentions.size
                )
            }
            onResult(magazine?.title, error)
        }
        viewModel.submitting.value = false
    }
}

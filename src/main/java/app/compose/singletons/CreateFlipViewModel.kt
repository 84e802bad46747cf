package app.compose.singletons

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.client.FlapService
import app.feed.MentionEditor
import app.identity.UserIdentity
import app.identity.UserIdentityRepository
import com.flipboard.data.models.Magazine
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.MagazineUsage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import logging.CrashLogger
import network.ApiResult
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import util.MagazineIdParser
import java.io.File

/**
 * The state of the flip composer (ItemFlipPresenter): the step shown, the content being flipped
 * (a link, an uploaded image or an item being reflipped), the magazine picked, and the posting of
 * the flip with its caption and mentions.
 */
class CreateFlipViewModel(
    val flapService: FlapService,
    val emailProvider: () -> String?,
    private val profileNameProvider: () -> String,
    private val avatarUrlByService: (String) -> String?,
    private val userIdentityRepository: UserIdentityRepository,
    private val serviceNameResolver: ServiceNameResolver,
    private val isEmailConfirmed: () -> Boolean,
    val userInfoProvider: UserIdentity,
    private val crashLogger: CrashLogger,
) : ViewModel() {

    enum class Step {
        SelectMagazines, SelectContent, SelectUrl, AddCaption
    }

    private val _step = MutableStateFlow(Step.SelectMagazines)
    val step: StateFlow<Step> get() = _step
    private val backStack = ArrayDeque<Step>()

    /** The content being flipped; the continuations emit into it. */
    val status = MutableStateFlow<FlipItem>(FlipItem.BlankItem)
    val flipContent: StateFlow<FlipItem> get() = status

    val cameraAvailable = MutableStateFlow(
        FlipboardApp.getInstance().getAppContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    )

    var hasError by mutableStateOf(false)
    val submitting = mutableStateOf(false)
    val isPosting: Boolean get() = submitting.value
    var showResendEmailDialog by mutableStateOf(false)
        private set

    // Set by the presenter from the intent
    var section: Section? = null
    var reflipItem: FeedItem? = null
    var navFrom: String = "other_app"
    var isPromotedItem: Boolean = false
    var referUrl: String? = null
    var hasInitialContent: Boolean = false
    var targetServiceId: String = "flipboard"
    var selectedImageUri: Uri? = null

    private var selectedMagazine: Magazine? = null
    private var caption: MentionEditor = MentionEditor()

    val userEmail: String? get() = emailProvider()

    fun currentUserName(): String = profileNameProvider()

    fun avatarUrlProvider(serviceId: String): String? = avatarUrlByService(serviceId)

    fun getTargetServiceName(): String? = serviceNameResolver.resolveName(targetServiceId)

    // ---- steps

    private fun moveTo(next: Step) {
        backStack.addLast(_step.value)
        _step.value = next
    }

    /** Goes one step back; true when there is nothing left to go back to (the screen closes). */
    fun goBack(): Boolean {
        if (isPosting) return false
        val previous = backStack.removeLastOrNull() ?: return true
        _step.value = previous
        return false
    }

    /** Starts on the content step (a new post), with no way back to the magazine list. */
    fun skipToContent() {
        backStack.clear()
        _step.value = Step.SelectContent
    }

    fun showAddCaption() = moveTo(Step.AddCaption)

    fun showMagazinePicker() = moveTo(Step.SelectMagazines)

    fun onAddFromLinkClicked() = moveTo(Step.SelectUrl)

    /** A magazine picked before there is content to flip: the content comes next. */
    fun onMagazineSelected(magazine: Magazine) {
        selectedMagazine = magazine
        moveTo(Step.SelectContent)
    }

    /** Whether picking [magazine] posts at once: there is content (or a caption) ready to flip. */
    fun isMagazineSelectable(magazine: Magazine): Boolean = canSubmitContent(caption)

    // ---- content

    fun updateCaption(editor: MentionEditor) {
        caption = editor
    }

    fun canSubmitContent(editor: MentionEditor): Boolean = when (status.value) {
        is FlipItem.UrlItem -> true
        FlipItem.BlankItem -> editor.getTrimmedText().isNotEmpty()
        else -> false
    }

    /** Images can be added to new posts, not to items being reflipped. */
    fun canAddImage(context: Context): Boolean = reflipItem == null && status.value !is FlipItem.MediaItem

    /** Drops the attached content (or a failed upload or fetch). */
    fun clearStatus() {
        hasError = false
        viewModelScope.launch { status.emit(FlipItem.BlankItem) }
    }

    /** A url picked in the browser step: back to the content, which fetches the url. */
    fun onUrlEntered(url: String) {
        goBack()
        submitUrlContent(url, null, null, null, null, null, "post", null, null, null, Long.MIN_VALUE)
    }

    /**
     * The content to flip from a url: an item being reflipped keeps what the intent says about it,
     * any other url is looked up on the content API for its preview.
     */
    fun submitUrlContent(
        url: String,
        itemThumbnail: String?,
        itemTitle: String?,
        flipAttributionAvatar: String?,
        flipAttributionName: String?,
        itemAttributionName: String?,
        itemType: String?,
        itemText: String?,
        itemSocialId: String?,
        itemService: String?,
        dateCreated: Long,
    ) {
        if (itemSocialId != null) {
            viewModelScope.launch(
                block = SelectedArticleContinuation(
                    itemType == "status" || itemType == "image",
                    this,
                    itemType ?: "",
                    url,
                    itemText ?: "",
                    flipAttributionName ?: "",
                    itemAttributionName ?: "",
                    flipAttributionAvatar ?: "",
                    itemSocialId,
                    if (dateCreated == Long.MIN_VALUE) 0L else dateCreated,
                    itemThumbnail ?: "",
                    itemTitle ?: "",
                )
            )
            return
        }
        hasError = false
        status.value = FlipItem.DomainItem(url.toHttpUrlOrNull()?.host ?: url)
        viewModelScope.launch {
            when (val result = flapService.fetchFlipus(url)) {
                is ApiResult.Success -> status.emit(toArticle(url, result.value.flipData, itemTitle, itemThumbnail))
                is ApiResult.Error -> {
                    hasError = true
                    status.emit(FlipItem.EmptyItem)
                }
            }
        }
    }

    private fun toArticle(url: String, flip: JsonObject?, title: String?, image: String?): FlipItem.ArticleItem {
        fun field(vararg names: String): String? = names.firstNotNullOfOrNull { name ->
            when (val value = flip?.get(name)) {
                is JsonPrimitive -> value.contentOrNull
                is JsonObject -> (value["largeURL"] ?: value["mediumURL"] ?: value["smallURL"] ?: value["url"])
                    ?.let { (it as? JsonPrimitive)?.contentOrNull }
                else -> null
            }
        }
        return FlipItem.ArticleItem(
            url,
            field("title") ?: title,
            field("description", "excerpt", "text"),
            field("authorDisplayName", "author"),
            field("image", "imageURL", "inlineImage") ?: image,
            field("sourceDomain", "publisherName", "provider"),
            field("publisherImage", "sourceImageURL"),
            field("dateCreated")?.toLongOrNull() ?: 0L,
        )
    }

    /** A file the camera can write a new photo to, shared through the app's file provider. */
    fun createImageUri(context: Context): Uri? = try {
        val directory = File(context.cacheDir, "flip_images").apply { mkdirs() }
        val file = File.createTempFile("flip_", ".jpg", directory)
        FileProvider.getUriForFile(context, context.getString(R.string.share_file_provider_authorities), file)
    } catch (e: Exception) {
        crashLogger.logException(e, "can't create a file for the camera")
        null
    }

    /**
     * Uploads the image at [uri]: reserves an image url, then sends the picture there. [onResult]
     * gets null on success or the error; [setError] also flags the error on the screen.
     */
    fun uploadPost(context: Context, uri: Uri, setError: Boolean, onResult: (Throwable?) -> Unit) {
        hasError = false
        status.value = FlipItem.NoneItem
        val resolver = context.applicationContext.contentResolver
        viewModelScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                try {
                    resolver.openInputStream(uri)?.use { it.readBytes() }
                } catch (e: Exception) {
                    null
                }
            }
            if (bytes == null || bytes.isEmpty()) {
                if (setError) hasError = true
                UploadMissingImageContinuation(onResult, this@CreateFlipViewModel).invoke(this)
                return@launch
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val reserved = (flapService.reserveUrl() as? ApiResult.Success)?.value?.result
            val uploaded = reserved?.let {
                flapService.uploadImage(
                    bounds.outWidth, bounds.outHeight, it,
                    bytes.toRequestBody((resolver.getType(uri) ?: "image/jpeg").toMediaTypeOrNull())
                )
            }
            val imageUrl = (uploaded as? ApiResult.Success)?.value?.result
            if (imageUrl == null) {
                if (setError) hasError = true
                val error = (uploaded as? ApiResult.Error)?.error ?: RuntimeException("Image upload failed")
                UploadFailureContinuation(onResult, error, this@CreateFlipViewModel).invoke(this)
            } else {
                val drawable = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?.let { BitmapDrawable(context.resources, it) }
                status.emit(FlipItem.DrawableItem(imageUrl, drawable))
                onResult(null)
            }
        }
    }

    // ---- posting

    /** Posts the content with [editor]'s caption to the magazine picked before, or asks for one. */
    fun submitContent(editor: MentionEditor, onResult: (String?, Throwable?) -> Unit) {
        val magazine = selectedMagazine
        if (magazine == null) {
            updateCaption(editor)
            showMagazinePicker()
        } else {
            submitPost(magazine, editor, onResult)
        }
    }

    /**
     * Flips the content into [magazine] with [editor]'s caption and mentions. Users who have not
     * confirmed their e-mail address are asked to first.
     */
    fun submitPost(magazine: Magazine?, editor: MentionEditor, onResult: (String?, Throwable?) -> Unit) {
        if (!isEmailConfirmed()) {
            showResendEmailDialog = true
            return
        }
        selectedMagazine = magazine
        submitting.value = true
        viewModelScope.launch(
            Dispatchers.IO,
            block = SubmitContentContinuation(editor, this, status.value, magazine, onResult),
        )
    }

    /** Logs the flip into [magazine]. */
    fun submitFlipBridge(magazine: Magazine, hasCaption: Boolean, mentionsSize: Int) {
        val item = reflipItem
        if (item != null) {
            MagazineUsage.buildMagazineFlipEvent(magazine, isPromotedItem, referUrl, section, item, navFrom, hasCaption, mentionsSize)
                .submit()
        } else {
            UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item).apply {
                set(UsageEvent.CommonEventData.type,
                    if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                set(UsageEvent.CommonEventData.magazine_name, magazine.title)
                set(UsageEvent.CommonEventData.magazine_id, MagazineIdParser.parseMagazineId(magazine.magazineTarget))
                set(UsageEvent.CommonEventData.url, (status.value as? FlipItem.UrlItem)?.url)
                set(UsageEvent.CommonEventData.refer_url, referUrl)
                set(UsageEvent.CommonEventData.tap_count, mentionsSize)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
            }.submit()
        }
    }

    // ---- e-mail confirmation

    fun resendVerificationEmail() {
        showResendEmailDialog = false
        viewModelScope.launch {
            val result = flapService.resendLastEmailConfirmation()
            if (result is ApiResult.Error) {
                result.error?.let { crashLogger.logException(it, "resending the confirmation e-mail failed") }
            }
        }
    }

    fun dismissResendEmailDialog() {
        showResendEmailDialog = false
    }

    /** Reloads the user (the e-mail address may have been confirmed meanwhile). */
    fun syncCurrentUser() {
        viewModelScope.launch {
            try {
                userIdentityRepository.syncUser()
            } catch (e: Exception) {
                crashLogger.logException(e, "syncing the user failed")
            }
        }
    }
}

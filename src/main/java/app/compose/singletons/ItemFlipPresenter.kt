/*
 * Runs the flip flow inside a bridge activity: building a post from shared text, a shared image, a
 * reflipped item or nothing, then choosing the content, the caption and the target magazine.
 * createFromIntent reads the intent extras and seeds three activity-scoped view models. Content
 * then renders one screen per CreateFlipViewModel step, and user actions call back into those view
 * models. Posting ends in onFlipResult, which either shows an error toast and keeps the activity
 * open or finishes it. The activity result launchers are registered while the presenter is
 * constructed, and AndroidX requires that registration before the activity reaches STARTED, so the
 * presenter must be created early in the activity's life.
 */
package app.compose.singletons

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.URLUtil
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.core.content.IntentCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import app.util2.AndroidUtils
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TopicItem
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import app.ads2.extractUrl
import app.support.IntentExtras.getItemExtra
import app.support.IntentExtras.getNavFromExtra
import app.support.IntentExtras.getSectionExtra
import app.support.IntentExtras.putItemExtra
import app.support.IntentExtras.putNavFromExtra
import app.support.IntentExtras.putSectionExtra
import app.zenrenor.CreateMagazinePresenter
import app.mentions.MentionsViewModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ui.dialog.showAlertDialog
import app.usage.UsageEventFactory
import util.AccountHelper
import java.io.File
import java.io.IOException

class ItemFlipPresenter(internal val activity: FlipboardActivity) : Presenter {
    /**
     * All three view models come from the activity's ViewModelStore, so they outlive configuration
     * changes and are the same instances any other viewModels() call on this activity returns.
     */
    internal val composeViewModel by activity.viewModels<CreateFlipViewModel>()
    internal val itemViewModel by activity.viewModels<MentionsViewModel>()
    internal val magazineViewModel by activity.viewModels<MagazinePickerViewModel>()

    /**
     * TakePicture only reports success and writes the photo into the URI given at launch, so
     * takePicture stores that URI in selectedImageUri first and this callback reads it back. On
     * success the URI is uploaded with setError true and then cleared so a later capture cannot
     * reuse it; on cancel or failure the status is cleared instead.
     */
    private val takePictureLauncher =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                composeViewModel.selectedImageUri?.let {
                    attachUri(it, true)
                    composeViewModel.selectedImageUri = null
                }
            } else {
                composeViewModel.clearStatus()
            }
        }
    /**
     * GetContent yields null when the user backs out of the picker, and in that case nothing is
     * attached or changed.
     */
    private val pickImageLauncher = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { attachUri(it) }
    }

    // Handle result from Composer
    private val startActivityLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            magazineViewModel.refreshMagazines()
            // The magazine refresh is requested for every composer result, cancellations included.
            // A post is submitted only when the result carries a "magazine_id" that
            // magazineViewModel can match to a magazine.
            val magazineId = result.data?.getStringExtra("magazine_id")
            magazineId?.let { magazineViewModel.findMagazineByRemoteId(it) }?.let { newMagazine ->
                composeViewModel.submitPost(newMagazine, itemViewModel.mentionsStringState.value, ::onFlipResult)
            }
        }

    /**
     * Re-syncs the current user on every resume, including the return from the login activity that
     * selectMagazine can start.
     */
    override val lifecycleObserver: LifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            composeViewModel.syncCurrentUser()
        }
    }

    @Composable
    override fun Content() {
        val keyboardController = LocalSoftwareKeyboardController.current
        val step by composeViewModel.step.collectAsState()
        val cameraAvailable by composeViewModel.cameraAvailable.collectAsState()

        val hasError = composeViewModel.hasError
        val isPosting = composeViewModel.isPosting

        // There are two rendering modes. While not posting, a 600 ms Crossfade swaps whole screens
        // per step. While posting, each screen sits in its own AnimatedVisibility, so the content
        // screen stays composed across SelectContent and AddCaption and only its showingMetaCard
        // flag changes.
        if (!isPosting) {
            Crossfade(
                targetState = step,
                animationSpec = tween(600),
                label = "item flip content animation"
            ) { targetState ->
                when (targetState) {
                    // Steps not listed here fall into the empty else branch and render nothing in
                    // this mode.
                    CreateFlipViewModel.Step.SelectMagazines -> selectMagazine({ handleBack() })
                    // SelectContent and AddCaption use the same screen and differ only in
                    // showingMetaCard. The network flag is simply the inverse of the view model's
                    // hasError.
                    CreateFlipViewModel.Step.SelectContent ->
                        selectFlipContent(
                            showingMetaCard = false,
                            isNetworkAvailable = !hasError,
                            hasCamera = cameraAvailable,
                            onBackPressed = {
                                keyboardController?.hide()
                                handleBack()
                            }
                        )
                    CreateFlipViewModel.Step.SelectUrl -> selectUrlContent({ handleBack() })
                    CreateFlipViewModel.Step.AddCaption ->
                        selectFlipContent(
                            showingMetaCard = true,
                            isNetworkAvailable = !hasError,
                            hasCamera = cameraAvailable,
                            onBackPressed = {
                                keyboardController?.hide()
                                handleBack()
                            }
                        )
                    else -> {}
                }
            }
        } else {
            AnimatedVisibility(
                visible = step == CreateFlipViewModel.Step.SelectMagazines,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600)),
            ) {
                selectMagazine({ handleBack() })
            }

            // The enter and exit specs are computed from the step at recomposition time. An exit
            // caused by moving to another step therefore always slides out upward, because step is
            // no longer SelectContent by then. In AddCaption the panel slides in from one full
            // height below, so an 800 px panel starts 800 px down and leaves 800 px up.
            AnimatedVisibility(
                visible = step == CreateFlipViewModel.Step.SelectContent || step == CreateFlipViewModel.Step.AddCaption,
                enter = if (step == CreateFlipViewModel.Step.SelectContent) fadeIn(tween(600)) else
                    slideInVertically(tween(600)) { height -> height } +
                            fadeIn(tween(600)),
                exit = if (step == CreateFlipViewModel.Step.SelectContent) fadeOut(tween(600)) else
                    slideOutVertically(tween(600)) { height -> -height } +
                            fadeOut(tween(600)),
            ) {
                selectFlipContent(
                    showingMetaCard = step == CreateFlipViewModel.Step.AddCaption,
                    isNetworkAvailable = !hasError,
                    hasCamera = cameraAvailable,
                    onBackPressed = {
                        keyboardController?.hide()
                        handleBack()
                    }
                )
            }

            AnimatedVisibility(
                visible = step == CreateFlipViewModel.Step.SelectUrl,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600)),
            ) {
                selectUrlContent({ handleBack() })
            }
        }

        // System back goes through the same handleBack used by the on-screen back arrows, so both
        // follow the view model's step history.
        BackHandler {
            handleBack()
        }
    }

    @Composable
    fun selectFlipContent(
        showingMetaCard: Boolean,
        isNetworkAvailable: Boolean,
        hasCamera: Boolean,
        onBackPressed: () -> Unit
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        val flipContent by composeViewModel.flipContent.collectAsState()
        val mentionSuggestions by itemViewModel.mentions.collectAsState(emptyList())
        val editorValue = itemViewModel.mentionsStringState.value
        // Camera use needs both device support and the view model's canAddImage check. Done is
        // enabled only without an error and when the current mention string is accepted by
        // canSubmitContent. The back arrow appears only in caption mode.
        CreateFlipContentScreen(
            flipStatus = flipContent,
            accountId = composeViewModel.targetServiceId,
            noteMode = showingMetaCard,
            isLoading = composeViewModel.isPosting,
            canUseCamera = hasCamera && composeViewModel.canAddImage(activity),
            canMention = itemViewModel.isFlipboard,
            userName = composeViewModel.currentUserName(),
            avatarUrl = composeViewModel.avatarUrlProvider("flipboard"),
            mentionSuggestions = mentionSuggestions,
            showBackArrow = showingMetaCard,
            isDoneEnabled = isNetworkAvailable && composeViewModel.canSubmitContent(editorValue),
            getTitle = CaptionPlaceholderProvider(false, this),
            entryTextFieldValue = itemViewModel.textFieldValue.value,
            mentionsString = editorValue,
            onTextInputChanged = {
                itemViewModel.onTextFieldValueChanged(it)
                composeViewModel.updateCaption(itemViewModel.mentionsStringState.value)
                it
            },
            onMentionSelected = { mention -> itemViewModel.selectMention(mention) },
            addMentionButtonClick = itemViewModel::insertMentionSymbol,
            addFromImagesButtonClick = GalleryLaunchAction(this),
            addFromCameraButtonClick = CameraLaunchAction(this),
            addFromLinkButtonClick = AddFromLinkAction(composeViewModel),
            onBackPressed = onBackPressed,
            onClearFlipContent = ClearStatusAction(composeViewModel),
            onDoneClick = {
                keyboardController?.hide()
                if (showingMetaCard) {
                    // In caption mode Done posts directly, and onFlipResult receives the outcome.
                    composeViewModel.submitContent(editorValue, ::onFlipResult)
                } else {
                    // Outside caption mode Done moves to the magazine picker instead of posting.
                    composeViewModel.showMagazinePicker()
                }
            },
        )
    }

    @Composable
    fun selectMagazine(onBackPressed: () -> Unit) {
        val magazines by magazineViewModel.magazines.collectAsState()
        val editorValue = itemViewModel.mentionsStringState.value
        SelectMagazinesScreen(
            magazineViewModel.sortType,
            magazines,
            composeViewModel.currentUserName(),
            composeViewModel.avatarUrlProvider("flipboard"),
            editorValue,
            magazineViewModel::updateSearch,
            magazineViewModel::setSortType,
            { selectedMagazine ->
                if (composeViewModel.isMagazineSelectable(selectedMagazine)) {
                    // A selectable magazine is posted to at once with the current mention string
                    // as the caption.
                    composeViewModel.submitPost(selectedMagazine, itemViewModel.mentionsStringState.value, ::onFlipResult)
                } else {
                    // Any other magazine is only handed to the view model, which decides what
                    // happens next.
                    composeViewModel.onMagazineSelected(selectedMagazine)
                }
            },
            {
                // When login is required, the composer opens only through the login activity's
                // result handler, so an account always exists before a magazine is created.
                if (AccountHelper.loginRequired()) {
                    AccountLoginActivity.startWithBriefing(activity, composeViewModel.navFrom, TopicItem(null),
                        resultHandler = { launchComposer() },
                    )
                } else {
                    launchComposer()
                }
            },
            composeViewModel::showAddCaption,
            itemViewModel::clear,
            onBackPressed,
        )

        // The resend-email dialog is composed next to the picker and shows itself whenever the
        // view model sets showResendEmailDialog.
        ResendEmailDialogContent()
    }

    @Composable
    fun selectUrlContent(onBackPressed: () -> Unit) {
        SelectUrlContentScreen(
            composeViewModel::onUrlEntered,
            onBackPressed
        )
    }

    /**
     * Picks the toast text from connectivity: an active, connected network gives the generic flip
     * error, while a missing network (activeNetworkInfo is null) or a disconnected one gives the
     * offline message.
     */
    @SuppressLint("MissingPermission")
    private fun showNetworkError() {
        val connMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        AndroidUtils.showLongToastRes(
            activity,
            if (networkInfo != null && networkInfo.isConnected)
                R.string.flip_error_generic
            else R.string.flip_error_offline
        )
    }

    @Composable
    private fun ResendEmailDialogContent() {
        // The dialog's buttons only report back to the view model. If userEmail is null, an empty
        // string is formatted into the message.
        AnimatedVisibility(
            visible = composeViewModel.showResendEmailDialog,
        ){
            val resendText = stringResource(R.string.verify_email_resend_email_button)
            val cancelText = stringResource(R.string.cancel_button)

            showAlertDialog(
                onPositiveButtonClick = { composeViewModel.resendVerificationEmail() },
                positiveButtonText = resendText,
                onDismissRequest = { composeViewModel.dismissResendEmailDialog() },
                dismissButtonText = cancelText,
                title = {
                    Text(stringResource(R.string.verify_email_title))
                },
                body = {
                    Text(stringResource(R.string.verify_email_message, composeViewModel.userEmail ?: ""))
                },
            )
        }
    }

    internal fun pickImage() {
        pickImageLauncher.launch("image/*")
    }

    internal fun takePicture() {
        // If createImageUri returns null, the camera is not launched and no status changes.
        val uri = composeViewModel.createImageUri(activity)
        uri?.let {
            composeViewModel.selectedImageUri = it
            takePictureLauncher.launch(it)
        }
    }

    /**
     * This is the single upload path for gallery picks, camera shots and non-network sources from
     * the intent. Only camera shots pass setError true. A non-null error from the upload becomes a
     * network-error toast.
     */
    private fun attachUri(uri: Uri, setError: Boolean = false) {
        composeViewModel.uploadPost(activity, uri, setError) { error ->
            error?.let { showNetworkError() }
        }
    }

    /**
     * Failures keep the activity open so the user can retry. Success finishes it, showing the
     * "flipped into" toast only when a magazine title is known.
     */
    internal fun onFlipResult(magazineTitle: String?, error: Throwable?) {
        if (error != null) {
            showNetworkError()
        } else {
            if (magazineTitle != null) {
                AndroidUtils.showShortToast(activity, activity.getString(R.string.flipped_into_format, magazineTitle))
            }
            activity.finish()
        }
    }

    internal fun launchComposer() {
        val navFrom = composeViewModel.navFrom
        val section = composeViewModel.section
        // The section's remoteId is null when no section came with the intent. The composer's
        // reply is handled by startActivityLauncher.
        startActivityLauncher.launch(
            CreateMagazinePresenter.newCreateIntent(
                activity,
                false,
                navFrom,
                section?.remoteId
            )
        )
    }

    internal fun handleBack() {
        // The activity finishes only when goBack returns true; otherwise the step change is left
        // to the view model.
        if (composeViewModel.goBack()) {
            activity.finish()
        }
    }

    companion object {
        /**
         * Returns null, after a generic error toast, when the intent cannot yield a flip.
         * Otherwise it returns a presenter whose view models are fully configured.
         */
        fun createFromIntent(activity: FlipboardActivity, intent: Intent): ItemFlipPresenter? {
            val isNewItem = intent.getBooleanExtra("isNewComposeItem",false)

            val referenceLink = intent.getStringExtra("referenceLink")
            val streamUrl = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.toString()

            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
            val sharedUrl: String?
            val referUrl: String?
            if (sharedText != null) {
                // Shared text is trimmed, then the first URL found in it is parsed. For a share
                // link, meaning the share host plus the resource path prefix, the real target
                // comes from its "url" query parameter (decoded by OkHttp) and the whole share
                // link is kept as referUrl. Any other URL becomes sharedUrl with no referUrl.
                val httpUrl = sharedText.trim().extractUrl()?.toHttpUrlOrNull()
                if (httpUrl != null && httpUrl.host == "share.flipboard.com" &&
                    httpUrl.encodedPath.startsWith(activity.getString(R.string.share_link_path_prefix))
                ) {
                    sharedUrl = httpUrl.queryParameter("url")
                    referUrl = httpUrl.toString()
                } else {
                    sharedUrl = httpUrl?.toString()
                    referUrl = null
                }
            } else {
                referUrl = null
                sharedUrl = null
            }

            // A new compose item may start empty; any other intent needs at least one of the four
            // sources.
            if (!isNewItem && referenceLink == null && streamUrl == null && sharedUrl == null) {
                AndroidUtils.showShortToastRes(activity, R.string.flip_error_generic)
                return null
            }

            // Source precedence runs as follows. First comes a stream URI, but only when the
            // intent type starts with "image". Next comes the shared URL. Last come the reflip
            // extras, where sourceUrl reads "referenceLink" again.
            val itemType: String?
            val sourceUrl: String?
            if (streamUrl != null && intent.type?.startsWith("image") == true) {
                itemType = "image"
                sourceUrl = streamUrl
            } else if (sharedUrl != null) {
                itemType = "post"
                sourceUrl = sharedUrl
            } else {
                itemType = intent.getStringExtra("itemType")
                sourceUrl = intent.getStringExtra("referenceLink")
            }

            // A non-network source is rejected when it names a file inside the app's own data
            // directory, for example a file URI whose canonical path lies under dataDir.
            if (sourceUrl != null && !URLUtil.isNetworkUrl(sourceUrl) && isAppPrivateFile(activity, Uri.parse(sourceUrl))) {
                AndroidUtils.showShortToastRes(activity, R.string.flip_error_generic)
                return null
            }

            val navFrom = intent.getNavFromExtra()
            // An intent without a navFrom counts as coming from another app: a tap-flip event is
            // logged with "other_app", and navFrom falls back to the same value below.
            if (navFrom == null) {
                UsageEventFactory.createTapFlipEvent(null, "other_app").submit()
            }

            val presenter = ItemFlipPresenter(activity).apply {
                val section = intent.getSectionExtra()
                composeViewModel.section = section
                composeViewModel.reflipItem = intent.getItemExtra()
                composeViewModel.navFrom = navFrom ?: "other_app"
                composeViewModel.isPromotedItem = intent.getBooleanExtra("isPromotedItem", false)
                // A referUrl taken from a share link wins over the "referUrl" extra set by
                // createShareIntent.
                composeViewModel.referUrl = referUrl ?: intent.getStringExtra("referUrl")

                // Local sources such as content URIs are uploaded through attachUri, while network
                // URLs are submitted as URL content with the reflip metadata. When "dateCreated"
                // is absent it arrives as Long.MIN_VALUE.
                if (sourceUrl != null) {
                    composeViewModel.hasInitialContent = true
                    if (!URLUtil.isNetworkUrl(sourceUrl)) {
                        attachUri(Uri.parse(sourceUrl))
                    } else {
                        composeViewModel.submitUrlContent(
                            sourceUrl,
                            intent.getStringExtra("itemThumbnail"),
                            intent.getStringExtra("itemTitle"),
                            intent.getStringExtra("flipAttributionAvatar"),
                            intent.getStringExtra("flipAttributionName"),
                            intent.getStringExtra("itemAttributionName"),
                            itemType,
                            intent.getStringExtra("itemText"),
                            intent.getStringExtra("itemSocialId"),
                            intent.getStringExtra("itemService"),
                            intent.getLongExtra("dateCreated", Long.MIN_VALUE)
                        )
                    }
                }

                // The origin section's remoteId goes to the filter, and allowFlipIntoOriginSection
                // defaults to true when the extra is missing.
                magazineViewModel.updateFilter(
                    intent.getStringExtra("selectedMagazineId"),
                    section?.remoteId,
                    intent.getBooleanExtra("allowFlipIntoOriginSection", true)
                )

                // With no "targetServiceId" extra this falls back to "flipboard". The same id
                // initializes itemViewModel last, after all compose state is set.
                val targetServiceId = intent.getStringExtra("targetServiceId") ?: "flipboard"
                composeViewModel.targetServiceId = targetServiceId

                if (intent.getBooleanExtra("skipMagazineSelection", false)) {
                    composeViewModel.skipToContent()
                }

                itemViewModel.initialize(targetServiceId)
            }
            return presenter
        }

        /**
         * Only file URIs and URIs with no scheme are checked; content and other schemes return
         * false, as does a URI with no path. Canonical paths resolve ".." and symlinks. The
         * separator check keeps a sibling such as "/d/app2" from matching dataDir "/d/app". An
         * IOException is treated as private, so the source is rejected.
         */
        private fun isAppPrivateFile(context: Context, uri: Uri): Boolean {
            val scheme = uri.scheme
            if (scheme != null && !scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) return false
            val path = uri.path ?: return false
            return try {
                val dataDir = File(context.applicationInfo.dataDir).canonicalPath
                val target = File(path).canonicalPath
                target == dataDir || target.startsWith(dataDir + File.separator)
            } catch (e: IOException) {
                true
            }
        }

        /**
         * isNewComposeItem lets this intent pass the empty-source check. The section's own
         * magazine is preselected, and the flow skips straight to content selection.
         */
        fun createNavIntent(context: Context, fromSection: Section, navFrom: String) = ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
            putSectionExtra(fromSection)
            putNavFromExtra(navFrom)
            putExtra("isNewComposeItem", true)
            putExtra("skipMagazineSelection", true)
            putExtra("targetServiceId", fromSection.getService())
            putExtra("selectedMagazineId", fromSection.remoteId)
        }

        /**
         * Sending the URL as EXTRA_TEXT with a "text/plain" type routes it through the shared-text
         * parsing in createFromIntent. Because the type does not start with "image", it becomes a
         * "post".
         */
        fun createShareIntent(context: Context, url: String, fromSection: Section?, navFrom: String, referUrl: String?) = ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            putExtra("referUrl", referUrl)
            putSectionExtra(fromSection)
            putNavFromExtra(navFrom)
        }

        fun createReflipIntent(
            context: Context,
            fromSection: Section?,
            reflipItem: FeedItem,
            isPromotedItem: Boolean,
            referenceLink: String?,
            targetServiceId: String?,
            skipMagazineSelection: Boolean,
            itemThumbnail: String?,
            itemTitle: String?,
            flipAttributionAvatar: String?,
            flipAttributionName: String?,
            itemAttributionName: String?,
            itemType: String?,
            itemText: String?,
            itemSocialId: String?,
            service: String?,
            dateCreated: Long,
            navFrom: String
        ) = ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
            putSectionExtra(fromSection)
            putItemExtra(reflipItem)
            putNavFromExtra(navFrom)
            // Flipping back into the origin section is blocked only when its service is
            // "flipboard". A null section makes the comparison null != "flipboard", which allows
            // it.
            putExtra("allowFlipIntoOriginSection", fromSection?.getService() != "flipboard")
            putExtra("skipMagazineSelection", skipMagazineSelection)
            putExtra("isPromotedItem", isPromotedItem)
            putExtra("targetServiceId", targetServiceId)
            putExtra("referenceLink", referenceLink)
            putExtra("itemThumbnail", itemThumbnail)
            putExtra("itemTitle", itemTitle)
            putExtra("flipAttributionAvatar", flipAttributionAvatar)
            putExtra("flipAttributionName", flipAttributionName)
            putExtra("itemAttributionName", itemAttributionName)
            putExtra("itemType", itemType)
            putExtra("itemText", itemText)
            putExtra("itemSocialId", itemSocialId)
            putExtra("itemService", service)
            // Callers without a date should pass Long.MIN_VALUE, the same value createFromIntent
            // reads for a missing extra.
            putExtra("dateCreated", dateCreated)
        }
    }
}

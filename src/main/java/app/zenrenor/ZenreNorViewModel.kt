/*
 * Backs a Compose form that either creates a new magazine or edits an existing one, keeping the
 * title, description, privacy and saving flags in Compose mutable state so the UI recomposes when
 * they change. The caller sets magazine and section before calling save: with both present it
 * sends an edit request built from the form values, otherwise it creates a magazine and may also
 * follow it. Requests are subscribed on the IO thread and observed on the main thread, where small
 * Consumer classes invoke onComplete and log usage events; for edits they also copy the new values
 * into the Magazine. Saving is set true when a request starts and cleared in doFinally, whether it
 * succeeds or fails.
 */
package app.zenrenor

import ads.MagazineActions
import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import flipboard.createMagazine.CreateMagazineResponse
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardApp
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rxutil.EmptyObserver
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import app.ads2.SnackbarHelper
import app.util.nullIfBlank
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread

/**
 * ViewModel for editing magazine properties.
 *
 * Handles the API calls for creating and updating magazines.
 *
 * @param currentUserName Provider for current user's display name
 * @param getAvatarUrl Provider for avatar URLs by user ID
 * @param getAvatarDrawable Provider for avatar drawables
 */
class ZenreNorViewModel(
    private val currentUserName: () -> String,
    private val getAvatarUrl: (String) -> String?,
    private val getAvatarDrawable: (String, Int) -> Drawable
) : ViewModel() {

    companion object {
        /**
         * Looked up once through getAvatarUrl at construction to give defaultAvatarUrl.
         */
        private const val DEFAULT_USER_ID = "flipboard"
    }

    /**
     * When true, createMagazine adds the new magazine to favorites before reporting success;
     * updateMagazine never reads it.
     */
    var shouldFollow: Boolean = false
    /**
     * Sent with usage events; logEditEvents replaces null with an empty string, while the create
     * handlers pass it through unchanged.
     */
    var moduleName: String? = null
    var originName: String? = null
    /**
     * Together with section, a non-null value puts save into edit mode; the author getters also
     * read it.
     */
    var magazine: Magazine? = null
    var section: Section? = null
    /**
     * Forwarded unchanged to every edit event logged by logEditEvents.
     */
    var eventData: UsageEvent.MethodEventData? = null

    // Avatar URL shown unless another user authored the magazine
    private val defaultAvatarUrl: String? = getAvatarUrl(DEFAULT_USER_ID)

    // Form state (managed by Compose)
    private val titleInputState = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val descriptionInputState = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val privateVisibilityState = mutableStateOf(false)
    /**
     * True from the moment a create or edit request is built until that request terminates.
     */
    private val savingState = mutableStateOf(false)

    /**
     * Current title input from the form.
     */
    var titleInput: TextFieldValue
        get() = titleInputState.value
        set(value) {
            titleInputState.value = value
        }

    /**
     * Current description input from the form.
     */
    var descriptionInput: TextFieldValue
        get() = descriptionInputState.value
        set(value) {
            descriptionInputState.value = value
        }

    /**
     * Current private visibility state.
     */
    var privateVisibility: Boolean
        get() = privateVisibilityState.value
        set(value) {
            privateVisibilityState.value = value
        }

    /**
     * Whether a save operation is in progress.
     */
    var saving: Boolean
        get() = savingState.value
        set(value) {
            savingState.value = value
        }

    /**
     * Get the author's avatar URL for display.
     */
    fun getAuthorAvatarUrl(): String? {
        // With no magazine the elvis falls back to defaultAvatarUrl; otherwise the return inside
        // let exits the function with the branch chosen by comparing the author's user id to the
        // current user's uid.
        return magazine?.let { mag ->
            return if (mag.author?.userid != FlipboardApp.instance.getCurrentUser().uid) {
                mag.author.authorImage.getSmallestAvailableUrl()
            } else {
                defaultAvatarUrl
            }
        } ?: defaultAvatarUrl
    }

    /**
     * Get the author's display name for display.
     * @param withYouAppended Whether to append "(You)" to the current user's name
     */
    fun getAuthorDisplayName(withYouAppended: Boolean = true): String {
        return magazine?.let { mag ->
            return if (mag.author?.userid != FlipboardApp.instance.getCurrentUser().uid) {
                // Used only when the author's user id differs from the current user's.
                mag.author.authorDisplayName!!
            } else {
                // If currentUserName returns N, the default argument gives "N (You)" and false
                // gives plain N; the fallback after the elvis follows the same rule.
                if (withYouAppended) "${currentUserName()} (You)" else currentUserName()
            }
        } ?: if (withYouAppended) "${currentUserName()} (You)" else currentUserName()
    }

    /**
     * Save the magazine (update when both magazine and section are set, otherwise create).
     * @param onComplete Callback with the resulting Magazine or error
     */
    fun save(onComplete: (Magazine?, Throwable?) -> Unit) {
        val mag = magazine
        val sect = section
        // Copying the mutable properties into locals first lets both be smart-cast to non-null; if
        // either is null a new magazine is created instead.
        if (sect != null && mag != null) {
            updateMagazine(sect, mag, onComplete)
        } else {
            createMagazine(onComplete)
        }
    }

    /**
     * Callers pass 1 on success and 0 on failure; each changed aspect logs its own event, so a
     * change to both logs two events and a change to neither logs none.
     */
    private fun logEditEvents(section: Section, resultStatus: Int, isTitleChanged: Boolean, isPrivacyChanged: Boolean) {
        val module = moduleName ?: ""
        if (isTitleChanged) {
            MagazineActions.logEditEvent(section, UsageEvent.EventDataType.edit_title_description, eventData, module, resultStatus)
        }
        if (isPrivacyChanged) {
            MagazineActions.logEditEvent(section, UsageEvent.EventDataType.edit_privacy, eventData, module, resultStatus)
        }
    }

    private fun createMagazine(onComplete: (Magazine?, Throwable?) -> Unit) {
        saving = true
        // The visibility key goes to the server, and the same value is given to the handlers for
        // event logging.
        val visibility = if (privateVisibility) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        val titleText = titleInput.text

        // The create response is mapped to its magazine, and a null magazine becomes an error that
        // reaches CreateErrorHandler; the magazine is then added to the current user before the
        // optional follow.
        val createMagazineObservable = FlipboardApp.instance.accountService.apiService
            .createMagazine(
                titleText,
                descriptionInput.text.nullIfBlank(),
                visibility.key
            )
            .subscribeOnIoThread()
            .map { response: CreateMagazineResponse ->
                response.magazine
                    ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { createdMagazine: Magazine ->
                FlipboardApp.instance.getCurrentUser().addMagazine(createdMagazine)
                // The favorite call is mapped back to the created magazine, so downstream always
                // receives the magazine whether or not it was followed; the Section's last
                // argument marks it private.
                if (shouldFollow) {
                    FavoritesManager.addFavorite(
                        Section(
                            createdMagazine.remoteid,
                            "magazine",
                            createdMagazine.title,
                            "flipboard",
                            null,
                            createdMagazine.magazineVisibility === MagazineVisibility.privateMagazine
                        ),
                        "magazine_creation"
                    ).map { createdMagazine }
                } else {
                    Observable.just(createdMagazine)
                }
            }

        // onComplete runs from doOnError or doOnNext after observeOnMainThread, so the callback
        // fires on the main thread rather than on the IO thread.
        createMagazineObservable
            .observeOnMainThread()
            .doOnError(CreateErrorHandler(onComplete, visibility, this))
            .doOnNext(CreateSuccessHandler(onComplete, visibility, this))
            .doFinally { stopSavingCreate() }
            .subscribe(EmptyObserver<Magazine>())
    }

    private fun stopSavingCreate() {
        saving = false
    }

    private fun updateMagazine(
        section: Section,
        magazineToUpdate: Magazine,
        onComplete: (Magazine?, Throwable?) -> Unit
    ) {
        saving = true
        val titleText = titleInput.text
        val descriptionText = descriptionInput.text
        // True when either field differs: for example, the same title with the description changed
        // from "a" to "b" still counts as changed and logs edit_title_description.
        val isTitleChanged = !(titleText == magazineToUpdate.title && descriptionText == magazineToUpdate.description)
        val visibility = if (privateVisibility) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        // Computed before the request so both the success and the failure paths log against the
        // original visibility.
        val isPrivacyChanged = visibility != magazineToUpdate.magazineVisibility

        // The existing contributors-can-invite flag is resent unchanged, so only title,
        // description and visibility are edited.
        val editMagazineObservable = FlipboardApp.instance.accountService.apiService
            .editMagazine(
                magazineToUpdate.magazineTarget,
                visibility.key,
                titleText,
                descriptionText,
                magazineToUpdate.magazineContributorsCanInviteOthers
            )
            .subscribeOnIoThread()

        editMagazineObservable
            .observeOnMainThread()
            .doOnNext(
                UpdateResponseHandler(
                    magazineToUpdate,
                    titleText,
                    descriptionText,
                    visibility,
                    section,
                    this,
                    isTitleChanged,
                    isPrivacyChanged,
                    onComplete
                )
            )
            .doOnError { throwable: Throwable ->
                logEditEvents(section, 0, isTitleChanged, isPrivacyChanged)
                // Network or parse errors log a failure (status 0) first and then report the
                // throwable with a null magazine.
                onComplete.invoke(null, throwable)
            }
            .doFinally { stopSavingUpdate() }
            .subscribe(EmptyObserver<FlipboardBaseResponse>())
    }

    private fun stopSavingUpdate() {
        saving = false
    }

    /**
     * Clears the title, description and privacy back to their initial values; saving is left as it
     * is.
     */
    override fun onCleared() {
        super.onCleared()
        // Reset the form state
        titleInput = TextFieldValue("", TextRange(0))
        descriptionInput = TextFieldValue("", TextRange(0))
        privateVisibility = false
    }

    /**
     * Handles errors in the create chain, including a null magazine in the response.
     */
    private class CreateErrorHandler(
        private val onComplete: (Magazine?, Throwable?) -> Unit,
        private val visibility: MagazineVisibility,
        private val viewModel: ZenreNorViewModel
    ) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            onComplete.invoke(null, error)
            // Status 0 and a null description length mark a failed create.
            MagazineActions.submitVisibilityEvent(visibility, 0, viewModel.moduleName, null)
        }
    }

    private class CreateSuccessHandler(
        private val onComplete: (Magazine?, Throwable?) -> Unit,
        private val visibility: MagazineVisibility,
        private val viewModel: ZenreNorViewModel
    ) : Consumer<Magazine> {
        /**
         * Reports the new magazine first, then logs a successful visibility event with the
         * description length (null when there is no description), a tag built from the remote id
         * and the title.
         */
        override fun accept(magazine: Magazine) {
            onComplete.invoke(magazine, null)
            MagazineActions.submitVisibilityEvent(
                visibility,
                1,
                viewModel.moduleName,
                magazine.description?.length,
                SnackbarHelper.toTag(magazine.remoteid),
                magazine.title
            )
        }
    }

    /**
     * Receives the edit response together with the values that were sent, so it can apply them
     * locally once the server accepts.
     */
    private class UpdateResponseHandler(
        private val magazine: Magazine,
        private val titleText: String?,
        private val descriptionText: String?,
        private val visibility: MagazineVisibility,
        private val section: Section,
        private val viewModel: ZenreNorViewModel,
        private val isTitleChanged: Boolean,
        private val isPrivacyChanged: Boolean,
        private val onComplete: (Magazine?, Throwable?) -> Unit
    ) : Consumer<FlipboardBaseResponse> {
        override fun accept(response: FlipboardBaseResponse) {
            // A response delivered without error can still report success = false; that case is
            // logged as a failure and reported as a RuntimeException.
            if (response.success) {
                // Changes the same Magazine instance that save used, so holders of that reference
                // see the new title, description and visibility only after the server confirms.
                magazine.title = titleText
                magazine.description = descriptionText
                magazine.magazineVisibility = visibility
                FlipboardApp.instance.getCurrentUser().updateMagazine(magazine)
                // The section is refreshed after the user's copy is updated, so the feed reflects
                // the edit.
                FeedUpdater.refreshSection(section, true, false)
                viewModel.logEditEvents(section, 1, isTitleChanged, isPrivacyChanged)
                onComplete.invoke(magazine, null)
            } else {
                viewModel.logEditEvents(section, 0, isTitleChanged, isPrivacyChanged)
                onComplete.invoke(null, RuntimeException("Magazine Update Failed"))
            }
        }
    }
}

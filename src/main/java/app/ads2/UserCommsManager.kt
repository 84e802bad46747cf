/*
 * Shows in-app user communications (edu sheets, full-screen pages, dialogs, tooltips, toasts and
 * snackbars) and records usage events for them. Each show method resolves an item by id through
 * loadItem, which emits a cached copy from items while refreshing it remotely, or waits for the
 * remote copy, and then passes it on the main thread to a handler that ends in showUserComm.
 * showUserComm picks a UI from the item's type and display style, logs an enter event once the UI
 * is shown and an exit event, with an accept flag, when it closes. shownIds and seenSubject hold
 * ids marked by markShown, for example through a SEQUENCE action, and several show methods only
 * proceed for a marked id. Full-screen items keep their accept callback in pendingCallbacks until
 * accept or dismiss is called for that id.
 */
package app.ads2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import app.util.addIfNotNull
import app.util.observeOnMainThread
import app.util.observeOnIoThread
import app.util2.AndroidUtils
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar
import dialog.AlertDialogBuilder
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogBuilder
import flipboard.gui.PopoverWindow
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.DialogHelper
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import java.util.concurrent.atomic.AtomicReference
import rx.ConflatedState
import rx.DisposableObserver
object UserCommsManager {

    /**
     * Gates the two topic tip methods near the end: they load nothing while this is null or its
     * title is blank.
     */
    internal var currentSection: Section? = null

    /**
     * The JVM getter is renamed so it does not clash with the explicit getSeenSubject below, which
     * returns the same instance; it receives each id the first time markShown adds it to shownIds.
     */
    @get:JvmName("seenSubjectValue")
    val seenSubject = ConflatedState<String>()

    fun getSeenSubject(): ConflatedState<String> = seenSubject

    /**
     * Accept callbacks for full-screen items, keyed by item id; showUserComm fills it, accept
     * invokes an entry and dismiss removes one.
     */
    private val pendingCallbacks = mutableMapOf<String?, (FlipboardActivity, String?) -> Unit>()

    /**
     * Serves as the cache read by getItemObservable and is seeded once by loadItems; entries keep
     * the ids they were stored under.
     */
    internal val items = mutableMapOf<String, UserCommsItem>()
    /**
     * Holds ids marked by markShown that have not been displayed since; showUserComm removes an id
     * each time it displays that item.
     */
    private val shownIds = mutableSetOf<String>()

    /**
     * Does nothing when the config disables the user comms API; otherwise the response goes
     * through ResponseItemCacher on the IO thread, and the subscriber ignores the results.
     */
    fun fetchUserComms() {
        if (ConfigSettingStore.getConfig().disableUserCommsApi) {
            return
        }
        val accountService = FlipboardManager.instance.accountService
        accountService.apiService
            .getEduUsers()
            .observeOnIoThread()
            .doOnNext(ResponseItemCacher)
            .subscribe(DisposableObserver())
    }

    /**
     * Removes the parked accept callback before logging a non-accepted exit, so a later accept for
     * the same id finds no callback to run; the exit event is only logged for ids present in
     * items.
     */
    @Synchronized
    fun dismiss(userCommId: String) {
        pendingCallbacks.remove(userCommId)
        items[userCommId]?.let {
            submitExitEvent(it, false)
        }
    }

    /**
     * Logs an accepted exit for a known id, then runs the callback that a full-screen show stored
     * under that id, passing the calling activity and the section name; an id without a stored
     * callback only logs.
     */
    @Synchronized
    fun accept(userCommId: String, activity: FlipboardActivity, fromSection: String?) {
        items[userCommId]?.let {
            submitExitEvent(it, true)
        }
        pendingCallbacks[userCommId]?.invoke(activity, fromSection)
    }

    /**
     * Builds the exit event from the item's type, display style when set, and id under item_type;
     * the accept marker is added only when accepted and page_num only when pagesSeen is given.
     */
    internal fun submitExitEvent(
        item: UserCommsItem,
        accepted: Boolean,
        pagesSeen: Int? = null,
        transformEvent: ((event: UsageEvent, actionTaken: Boolean) -> UsageEvent?)? = null,
    ) {
        var event = UsageEvent.create(EventAction.exit, EventCategory.user_comm)
        event.set(CommonEventData.type, item.type.toString())
        item.displayStyleType?.let { event.set(CommonEventData.display_style, it.toString()) }
        event.set(CommonEventData.item_type, item.id)
        if (accepted) {
            event.set(CommonEventData.target_id, CommonEventData.accept)
        }
        if (pagesSeen != null) {
            event.set(CommonEventData.page_num, pagesSeen)
        }
        // A transform returning null falls back to the untransformed event, so an exit event is
        // always submitted.
        event = transformEvent?.let { modifyEvent ->
            modifyEvent.invoke(event, accepted)
        } ?: event
        event.submit()
    }

    /**
     * Publishes to seenSubject only on the first mark of an id; a null id is ignored, and repeat
     * marks do nothing until showUserComm clears the id again.
     */
    @Synchronized
    fun markShown(userCommId: String?) {
        userCommId?.let {
            if (!shownIds.contains(userCommId)) {
                shownIds.addIfNotNull(userCommId)
                seenSubject.publish(userCommId)
            }
        }
    }

    /**
     * Resolves the item and hands it to ShowItemHandler with the caller's callbacks; only this
     * entry point passes an onError to the load.
     */
    fun showUserCommById(
        activity: Activity,
        userCommId: String,
        view: View? = null,
        actionCallback: ((responseValue: String?, which: Int?) -> Unit)? = null,
        onAccept: ((callingActivity: FlipboardActivity, uiTitle: String?) -> Unit)? = null,
        onError: ((throwable: Throwable) -> Unit)? = null,
        onShown: (() -> Unit)? = null,
    ) {
        loadItem(
            userCommId = userCommId,
            onError = onError,
            onLoaded = ShowItemHandler(activity, view, actionCallback, onShown, onAccept),
        )
    }

    /**
     * Loads a fixed id with no error callback, so a failed load reaches only ErrorConsumer with a
     * null handler.
     */
    @SuppressLint("StringFormatInvalid")
    fun showToxicWarningDialog(activity: FlipboardActivity, actionCallback: ((responseValue: String?, which: Int?) -> Unit)?) {
        loadItem(
            userCommId = "toxic_warning_dialog",
            onLoaded = ToxicCommentHandler(activity, actionCallback),
        )
    }

    fun showTopicAddedCheckItOut(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Loads only while UserCommSeenStore reports this id as unseen.
        if (!UserCommSeenStore.hasSeen("topic_added_to_home_check_it_out")) {
            loadItem(
                userCommId = "topic_added_to_home_check_it_out",
                onLoaded = TopicAddedHandler(followedTopicSection, activity, navFrom),
            )
        }
    }

    fun showLikeFeedbackSnackbar(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        // The author link, activity and anchor view are passed to FollowSectionHandler once the
        // item is loaded.
        loadItem(
            userCommId = "like_feedback_snackbar",
            onLoaded = FollowSectionHandler(authorSectionLink, activity, anchorView),
        )
    }

    fun showPersonalizeForYou(activity: FlipboardActivity, sectionActionButton: View) {
        // Returns unless the id is marked in shownIds and UserCommSeenStore has not seen it; for
        // example, marked and unseen makes the condition true, so the load runs, while every other
        // combination returns early.
        if ((shownIds.contains("personalize_for_you") && !UserCommSeenStore.hasSeen("personalize_for_you")) == false) {
            return
        }
        loadItem(
            userCommId = "personalize_for_you",
            onLoaded = PersonalizeHandler(activity, sectionActionButton),
        )
    }

    fun promptAddMagazineToHome(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Loads nothing when the section has no title; the non-null title is passed on to
        // AddToHomeHandler.
        followedTopicSection.title?.let {
            loadItem(
                userCommId = "add_magazine_to_home",
                onLoaded = AddToHomeHandler(activity, it, followedTopicSection, navFrom),
            )
        }
    }

    fun showLaunchGroupMagazines(activity: FlipboardActivity) {
        // Launched without a view, so only display styles that need no anchor can show for this
        // item.
        loadItem(
            userCommId = "launch_group_magazines",
            onLoaded = GroupMagazinesHandler(activity),
        )
    }

    /**
     * Seeds the cache from UserCommsCatalog only when it is empty, so later calls keep entries
     * already cached or refreshed from the network.
     */
    fun loadItems(context: Context) {
        if (items.isEmpty()) {
            items.putAll(
                UserCommsCatalog.buildUserComms(context),
            )
        }
    }

    /**
     * Parameter defaults come from the item, so handlers can override only the deep link, title or
     * description they need to change.
     */
    internal fun showUserComm(
        item: UserCommsItem,
        activity: Activity,
        view: View? = null,
        deepLink: String? = item.acceptButtonAction?.value,
        title: String? = item.title,
        description: CharSequence? = item.description,
        actionCallback: ((responseValue: String?, which: Int?) -> Unit)? = null,
        onShown: (() -> Unit)? = null,
        onAccept: ((
            callingActivity: FlipboardActivity,
            uiTitle: String?,
        ) -> Unit)? = null,
        modifyExitUsageEvent: ((event: UsageEvent, actionTaken: Boolean) -> UsageEvent?)? = null,
    ) {
        // Clearing the id first means any gate that checks shownIds must see a fresh markShown
        // before it proceeds again, and that mark republishes to seenSubject.
        clearShown(item.id)
        // Starts false and is shared between the accept actions and the dismiss handlers, which
        // read it when the UI closes to set the exit event's accept flag.
        val actionTaken = AtomicReference<Boolean?>(false)
        when (item.type) {
            UserCommsType.EDU -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.SLIDE_UP_SHEET -> {
                        // The close button is added only for a non-empty close title, and the
                        // accept button only for a non-empty accept title with an action;
                        // TrackDismissAction gets actionTaken and the exit transform.
                        DialogBuilder.create(
                            activity,
                            title,
                            description,
                        )
                            .setOnDismiss(
                                TrackDismissAction(
                                    item,
                                    actionTaken,
                                    modifyExitUsageEvent,
                                ),
                            )
                            .let { builder ->
                                item.closeButtonTitle?.takeIf { it.isNotEmpty() }?.let { nonNullCloseButtonTitle ->
                                    builder.addCloseButton(nonNullCloseButtonTitle)
                                } ?: builder
                            }
                            .let { builder ->
                                item.acceptButtonTitle?.takeIf { it.isNotEmpty() && item.acceptButtonAction != null }?.let { nonNullAcceptButtonTitle ->
                                    builder.addAcceptButton(
                                        nonNullAcceptButtonTitle,
                                        AcceptActionRunner(activity, item, deepLink, actionCallback, actionTaken),
                                    )
                                } ?: builder
                            }
                            .show()
                        // onShown and the enter event run right after show() is called, not when
                        // the sheet closes.
                        onShown?.invoke()
                        notifyEnter(item)
                    }

                    // A second full-screen show of the same id replaces the callback stored
                    // earlier.
                    UserCommsDisplayType.FULL_SCREEN -> {
                        onAccept?.let {
                            pendingCallbacks[item.id] = it
                        }
                        // The last argument is true only for launch_group_magazines, and a missing
                        // accept title is passed as an empty string.
                        EduFullScreenActivity.launch(
                            activity,
                            item.id,
                            item.pages,
                            UserCommsCatalog.getPageDrawableIds(item.id),
                            item.acceptButtonTitle ?: "",
                            item.id in setOf("launch_group_magazines"),
                        )
                        onShown?.invoke()
                        notifyEnter(item)
                    }

                    else -> {
                        // An unsupported style is logged as a non-fatal exception; nothing is
                        // shown and no enter event is sent.
                        val error = "Given display style not supported: ${item.displayStyleType}"
                        CrashlyticsLogger.logException(IllegalStateException(error))
                    }
                }
            }

            // A dialog needs a title; without one the error is logged and nothing is shown.
            UserCommsType.DIALOG -> {
                title?.let {
                    DialogHelper.setTitle(AlertDialogBuilder(activity), it)
                        .setMessage(description)
                        .setPositiveButton(item.acceptButtonTitle) { _, which ->
                            runAction(
                                activity = activity,
                                action = item.acceptButtonAction,
                                deepLink = deepLink,
                                which = which,
                                onResult = actionCallback,
                            )
                            // Set after runAction so the dismiss listener reports this exit as
                            // accepted; the negative button leaves it false.
                            actionTaken.set(true)
                        }
                        .setNegativeButton(item.closeButtonTitle, null)
                        .setOnDismissListener { _ ->
                            submitExitEvent(item, actionTaken.get() == true, transformEvent = modifyExitUsageEvent)
                        }
                        .show()
                        .also {
                            onShown?.invoke()
                            notifyEnter(item)
                            // Making the Material message view use LinkMovementMethod lets links
                            // in the description be tapped; a view that is missing or not a
                            // TextView is left alone.
                            it.findViewById<View>(R.id.message)?.let { messageTextView ->
                                if (messageTextView is TextView) {
                                    messageTextView.movementMethod = LinkMovementMethod.getInstance()
                                }
                            }
                        }
                } ?: run {
                    val errorMessage = "Tried to show a dialog without a title: ${item.id}"
                    CrashlyticsLogger.logException(IllegalStateException(errorMessage))
                }
            }

            UserCommsType.TOOLTIP -> {
                // A tooltip needs both an anchor view and a title; the button shows the accept
                // title when an action exists, otherwise the close title or an empty string.
                if (view != null && title != null) {
                    val anchor = view
                    val buttonText = when {
                        item.acceptButtonAction != null -> item.acceptButtonTitle
                        else -> item.closeButtonTitle ?: ""
                    }
                    // Orientation defaults to vertical, and only the HINT display style makes the
                    // popover persisted.
                    val orientation: PopoverWindow.Orientation = item.orientation ?: PopoverWindow.Orientation.VERTICAL
                    val backgroundColor = AndroidUtils.getColorById(activity, android.R.color.transparent)
                    val isPersisted = (item.displayStyleType == UserCommsDisplayType.HINT)
                    val onTapListener = AcceptAndTrackAction(
                        item,
                        modifyExitUsageEvent,
                        activity,
                        actionCallback,
                    )

                    // View Intialization
                    val snackbar = PopoverWindow(
                        activity,
                        anchor,
                        orientation,
                        false,
                        backgroundColor,
                        title,
                        buttonText,
                        isPersisted,
                        onTapListener,
                        null,
                    )
                    snackbar.isOutsideTouchable = true
                    snackbar.dismissOnContentTap = true

                    // Display is posted through postFunction rather than done inline;
                    // DismissAndRemoveAction receives the popover, onShown and the item.
                    val instance = FlipboardManager.instance
                    instance.postFunction(
                        DismissAndRemoveAction(
                            snackbar,
                            onShown,
                            item,
                        ),
                    )
                } else {
                    val errorMessage = "Tried to show a tooltip without an anchor view or a title: ${item.id}"
                    CrashlyticsLogger.logException(IllegalStateException(errorMessage))
                }
            }

            UserCommsType.DIRECT_RESPONSE -> {
                when (item.displayStyleType) {
                    // The toast needs a title, but the enter event is logged even without one, and
                    // onShown is not called on this path.
                    UserCommsDisplayType.TOAST -> {
                        title?.let {
                            AndroidUtils.showLongToast(
                                activity,
                                it,
                            )
                        }
                        notifyEnter(item)
                    }

                    UserCommsDisplayType.SNACKBAR -> {
                        // Needs a non-empty title and an anchor view; the duration comes from
                        // displayMs, and the action reports BUTTON_NEUTRAL as which.
                        if (!title.isNullOrEmpty() && view != null) {
                            Snackbar.make(view, title, item.displayMs)
                                .setAction(item.acceptButtonTitle) { _ ->
                                    runAction(
                                        activity = activity,
                                        action = item.acceptButtonAction,
                                        deepLink = deepLink,
                                        which = DialogInterface.BUTTON_NEUTRAL,
                                        onResult = actionCallback,
                                    )
                                    actionTaken.set(true)
                                }
                                .addCallback(SnackbarDismissCallback(item, actionTaken, modifyExitUsageEvent))
                                .show()
                            onShown?.invoke()
                            notifyEnter(item)
                        } else {
                            val errorMessage = "Tried to show a snackbar without an anchor view or a title: ${item.id}"
                            CrashlyticsLogger.logException(IllegalStateException(errorMessage))
                        }
                    }

                    else -> {
                        // Any other direct-response style is logged as a non-fatal exception
                        // without showing anything.
                        val error = "Given display style ${item.displayStyleType} not supported for ${item.id}"
                        CrashlyticsLogger.logException(IllegalStateException(error))
                    }
                }
            }

            else -> {}
        }
    }

    /** Shows this item; the handlers' form of [showUserComm]. */
    internal fun UserCommsItem.presentItem(
        activity: Activity,
        view: View? = null,
        acceptValue: String? = acceptButtonAction?.value,
        title: String? = this.title,
        description: CharSequence? = this.description,
        onAccept: ((responseValue: String?, which: Int?) -> Unit)? = null,
        markSeen: (() -> Unit)? = null,
        onAction: ((callingActivity: FlipboardActivity, uiTitle: String?) -> Unit)? = null,
        transformEvent: ((event: UsageEvent, actionTaken: Boolean) -> UsageEvent?)? = null,
    ) = showUserComm(this, activity, view, acceptValue, title, description, onAccept, markSeen, onAction, transformEvent)

    /** Shows the item [userCommId] over [activity]'s content; [onAccept] runs when its action is taken. */
    fun acceptAndTrack(activity: Activity?, userCommId: String, onAccept: (responseValue: String?, which: Int?) -> Unit) {
        // A null activity makes this a no-op.
        activity ?: return
        // The activity's content root becomes the anchor, which lets tooltip and snackbar styles
        // find a view.
        showUserCommById(activity, userCommId, activity.findViewById(android.R.id.content), actionCallback = onAccept)
    }

    /**
     * A URL action opens the deep link with navFrom=snackbar appended, whichever UI invoked it; a
     * SEQUENCE action marks its value as shown, which opens the shownIds gates for that id;
     * onResult runs for every action type, including a null action, when it gets a null value.
     */
    internal fun runAction(activity: Activity, action: UserCommsAction?, deepLink: String? = null, which: Int? = null, onResult: ((responseValue: String?, which: Int?) -> Unit)? = null) {
        when (action?.type) {
            UserCommsActionType.URL -> {
                // A URL action with a null deep link starts no activity, but onResult below still
                // runs.
                deepLink?.let { link ->
                    Intent(Intent.ACTION_VIEW)
                        .apply {
                            data =
                                Uri.parse(link)
                                    .buildUpon()
                                    .appendQueryParameter("navFrom", "snackbar")
                                    .build()
                        }
                        .also {
                            activity.startActivity(it)
                        }
                }
            }
            UserCommsActionType.SEQUENCE -> {
                action?.value?.let(::markShown)
            }
            else -> {}
        }
        onResult?.invoke(action?.value, which)
    }

    fun showTopicAddedToHomeTip(activity: FlipboardActivity, sectionView: View) {
        // Proceeds only when the current section exists with a non-blank title and the tip's id
        // has been marked in shownIds.
        if (currentSection?.title.isNullOrBlank() == false) {
            if (shownIds.contains("topic_added_to_home_tip")) {
                loadItem(
                    userCommId = "topic_added_to_home_tip",
                    onLoaded = ShowTopicHandler(activity, sectionView),
                )
            }
        }
    }

    fun showTopicAddedPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        if (currentSection?.title.isNullOrBlank() == false) {
            val topicSection = currentSection
            // Also requires the tracked section to have the same numeric id as the section passed
            // in.
            if (topicSection != null && topicSection.getNumericId() == section.getNumericId() && shownIds.contains("topic_added_personalize_tip")) {
                loadItem(
                    userCommId = "topic_added_personalize_tip",
                    onLoaded = TopicSectionHandler(activity, personalizeButtonView),
                )
            }
        }
    }

    /**
     * The item is delivered on the main thread to onLoaded through ItemConsumer; errors go to
     * ErrorConsumer, which is given the optional onError.
     */
    private fun loadItem(
        userCommId: String,
        onError: ((throwable: Throwable) -> Unit)? = null,
        onLoaded: ((item: UserCommsItem) -> Unit)?,
    ) {
        getItemObservable(userCommId)
            .observeOnMainThread()
            .doOnNext(ItemConsumer(onLoaded))
            .doOnError(ErrorConsumer(onError))
            .subscribe(DisposableObserver())
    }

    /**
     * A cached item is emitted at once while a remote fetch still runs through CacheItemConsumer,
     * so a later call can see the refreshed copy; without a cached item the caller waits for the
     * remote one.
     */
    private fun getItemObservable(userCommId: String): io.reactivex.rxjava3.core.Observable<UserCommsItem> {
        val cachedItem = items[userCommId]
        if (cachedItem != null) {
            val cachedObservable = io.reactivex.rxjava3.core.Observable.just(cachedItem)
            // refresh the cached item in the background
            fetchRemoteItem(userCommId)
                .subscribe(DisposableObserver())
            return cachedObservable
        }
        return fetchRemoteItem(userCommId)
    }

    private fun fetchRemoteItem(userCommId: String): io.reactivex.rxjava3.core.Observable<UserCommsItem> {
        // Fetches on the IO thread, and each received item goes to CacheItemConsumer for this id
        // before it reaches subscribers.
        val instance = FlipboardManager.instance
        return instance.accountService
            .getUserComms(userCommId)
            .observeOnIoThread()
            .doOnNext(CacheItemConsumer(userCommId))
    }

    /**
     * Synchronized like markShown, so a clear and a mark of the same id do not interleave.
     */
    @Synchronized
    private fun clearShown(userCommId: String?) {
        shownIds.remove(userCommId)
    }

    internal fun formatText(template: String?, arg: String?): String? {
        // A null or empty template gives null; otherwise the single argument is formatted in, so a
        // template with one %s and the arg "News" yields the template with News in that place.
        return if (template.isNullOrEmpty()) {
            null
        } else {
            String.format(template, arg)
        }
    }

    /**
     * Sends the same type, display style and id fields as the exit event, but never an accept
     * marker or page count.
     */
    internal fun notifyEnter(item: UserCommsItem) {
        UsageEvent.create(EventAction.enter, EventCategory.user_comm).apply {
            set(CommonEventData.type, item.type.toString())
            item.displayStyleType?.let { set(CommonEventData.display_style, it.toString()) }
            set(CommonEventData.item_type, item.id)
            submit()
        }
    }
}

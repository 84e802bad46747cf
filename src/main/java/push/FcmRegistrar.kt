/*
 * Registers this device's Firebase Messaging token with the account service's notification API and
 * routes incoming push messages, choosing a path by whether the current user syncs locally. Every
 * token operation goes through fetchFcmToken, which hands the token, or null on failure, to a
 * callback once the Firebase task completes. Users who sync locally get their token refreshes,
 * messages and user switches posted to eventRelay instead of being registered. A persisted flag,
 * fcmRegisteredWithFlap, and an in-memory flag, registeringWithFlap, let registerUser skip devices
 * that are already registered or mid-request. onNewToken and onUserChanged clear the persisted
 * flag to force a fresh registration.
 */
package push

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.rxjava3.schedulers.Schedulers
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.service.getSettingsPrefs
import flipboard.util.FlipLog
import flipboard.util.LauncherIconManager
import app.ads2.HelpshiftSupport as ExternalPushHandler
import app.notify.NotificationHelper
import app.util2.PreferenceDelegates
import rx.ConflatedState
import rx.DisposableObserver
import serialization.BinaryDecoder

// Registers FCM tokens with the notification backend and routes incoming push messages.
object FcmRegistrar {

    /**
     * The log lines below are written only when this channel is enabled. The main channel logs
     * under FlipLog.tag alone, and any other channel logs under the tag plus ": " and its name.
     */
    private val TAG = FlipLog.getOrCreate("fcm")

    /**
     * Stored in settings prefs with a default of false, so it survives restarts. It becomes true
     * only when registerNotification emits, and it is cleared on a new token or a user change.
     */
    var fcmRegisteredWithFlap: Boolean by PreferenceDelegates.booleanPref(
        getSettingsPrefs(),
        "fcmRegisteredWithFlap",
        false
    )

    /**
     * Not persisted. It is set just before the register request is subscribed and cleared in
     * doFinally, so an overlapping registerUser call does nothing while a request is in flight.
     */
    private var registeringWithFlap = false

    // Relays token refreshes, received messages and user switches.
    private val eventRelay = ConflatedState<PushEvent>()

    /**
     * Reads the current user at call time and applies the same gates as registerUser.
     */
    @JvmStatic
    fun registerCurrentUser() {
        registerUser(FlipboardManager.instance.currentUser)
    }

    /**
     * When true, onMessageReceived drops messages that would otherwise become local notifications.
     * It starts false.
     */
    private var suppressLocalNotifications = false

    /**
     * Returns before the token exists, and onToken runs later when the Task completes. Callers
     * must do their work inside the callback.
     */
    @JvmStatic
    fun fetchFcmToken(onToken: (String?) -> Unit) {
        FirebaseMessaging.getInstance()
            .getToken()
            .addOnCompleteListener { task ->
                onTokenTaskComplete(onToken, task)
            }
    }

    private fun onTokenTaskComplete(onToken: (String?) -> Unit, task: Task<String>) {
        // task.result throws if the task failed or was cancelled, so those outcomes reach onToken
        // as null. An exception thrown by onToken itself also lands here, so the callback then
        // runs a second time with null.
        try {
            onToken(task.result)
        } catch (exception: Exception) {
            onToken(null)
        }
    }

    /**
     * Despite the name, a true result sends the user down the relay path, and registerUser
     * registers only users for whom this is false.
     */
    private fun isUserEligible(user: UserSession = FlipboardManager.instance.currentUser): Boolean {
        return user.shouldSyncLocally()
    }

    @Synchronized
    private fun registerUser(user: UserSession) {
        fetchFcmToken { token ->
            if (token == null) {
                if (TAG.enabled) {
                    Log.d(
                        if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                        "FCM token is null when trying to register"
                    )
                }
                return@fetchFcmToken
            }

            if (TAG.enabled) {
                Log.d(
                    if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                    "Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registeringWithFlap"
                )
            }

            if (!fcmRegisteredWithFlap && !registeringWithFlap) {
                if (TAG.enabled) {
                    Log.d(
                        if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                        "User logged in: ${user.hasUid()}, can show ${canShowNotifications()}"
                    )
                }
                if (user.hasUid()) {
                    // Both conditions must hold. For example, a user with a uid whose
                    // shouldSyncLocally returns true never reaches the network call; that user's
                    // token goes to the relay in onNewToken.
                    if (canShowNotifications() && !isUserEligible(user)) {
                        // This is set before subscribing so that a second callback arriving during
                        // the request sees it.
                        registeringWithFlap = true
                        if (TAG.enabled) {
                            Log.d(
                                if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                                "Actually starting to register with flap"
                            )
                        }

                        // The request runs on the io scheduler. Success marks the device
                        // registered, and errors are only logged. doFinally clears the in-flight
                        // flag on both outcomes, so a failed attempt can be retried by the next
                        // call.
                        FlipboardManager.instance.accountService.notificationApi.registerNotification(token!!)
                            .subscribeOn(Schedulers.io())
                            .doOnNext { onFlapRegistered() }
                            .doOnError { logRegisterError(it) }
                            .doFinally { resetRegisteringFlag() }
                            .subscribeWith(DisposableObserver())
                    }
                }
            }
        }
    }

    private fun onFlapRegistered() {
        fcmRegisteredWithFlap = true
        if (TAG.enabled) {
            Log.d(
                if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                "Successfully registered with flap"
            )
        }
    }

    private fun resetRegisteringFlag() {
        registeringWithFlap = false
    }

    private fun logRegisterError(error: Throwable) {
        if (FlipLog.MAIN.enabled) {
            Log.w(FlipLog.tag, "registerNotification failed: $error")
        }
    }

    /**
     * Users without a uid are skipped. The token is passed as fetched, even if null, and neither
     * registration flag changes here.
     */
    private fun unregisterUser(user: UserSession) {
        if (user.hasUid()) {
            fetchFcmToken { token ->
                FlipboardManager.instance.accountService.notificationApi.unregisterNotification(
                    user.userId,
                    token
                )
                    .subscribeOn(Schedulers.io())
                    .doOnNext { logUnregistered(user) }
                    .doOnError { logUnregisterError(it) }
                    .subscribeWith(DisposableObserver())
            }
        }
    }

    private fun logUnregistered(user: UserSession) {
        if (TAG.enabled) {
            Log.d(
                if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                "Device unregistered on server: $user"
            )
        }
    }

    private fun logUnregisterError(error: Throwable) {
        if (FlipLog.MAIN.enabled) {
            Log.w(FlipLog.tag, "unregisterNotification failed: $error")
        }
    }

    private fun canShowNotifications(): Boolean {
        // Returns true unless isBoxerBuild is set and isFlipboardAppInstalled reports true. For
        // example, when isBoxerBuild is false, the result is true regardless of installed apps.
        return !FlipboardManager.instance.isBoxerBuild ||
            !LauncherIconManager.isFlipboardAppInstalled(FlipboardManager.instance.appContext)
    }

    /**
     * Handles a refreshed FCM token: either relays it as a [TokenRefreshEvent]
     * or registers the current user with the notification backend.
     */
    fun onNewToken(token: String) {
        if (TAG.enabled) {
            Log.d(
                if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                "Got a new token: $token, user anonymous: ${FlipboardManager.instance.currentUser.isFlipboardAccountMissing}"
            )
        }

        // The persisted flag is cleared before branching, so the old registration cannot block
        // registerUser from sending the new token.
        fcmRegisteredWithFlap = false

        if (isUserEligible()) {

            if (TAG.enabled) {
                Log.d(
                    if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                    "Sending token to Briefing"
                )
            }
            eventRelay.post(TokenRefreshEvent(token))
        } else {
            if (TAG.enabled) {
                Log.d(
                    if (TAG == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + TAG.name,
                    "Sending token to Pagewise"
                )
            }
            registerUser(FlipboardManager.instance.currentUser)
        }

        // The external handler receives the token on both branches.
        ExternalPushHandler.registerFcmToken(token)
    }

    fun onMessageReceived(context: Context, data: Map<String, String>) {
        // A true result means the external handler consumed the message, and nothing else runs.
        if (ExternalPushHandler.handlePushNotification(data)) {
            return
        }

        if (isUserEligible()) {
            eventRelay.post(NotificationReceivedEvent(context, data))
        } else {
            // Messages are shown locally only when notifications are allowed and not suppressed;
            // otherwise they are dropped silently.
            if (canShowNotifications() && !suppressLocalNotifications) {
                NotificationHelper.onMessageReceived(
                    context,
                    buildNotificationMessage(data)
                )
            }
        }
    }

    /**
     * Copies known keys from the data map; absent keys stay null, except alert, which gets a
     * default text.
     */
    private fun buildNotificationMessage(intent: Map<String, String>): NotificationMessage {
        val message = NotificationMessage().apply {
            uid = intent["uid"]
            title = intent["title"]
            alert = intent["alert"] ?: "Pagewise Notification"

            actionURL = intent["actionURL"]
            ignoreUid = intent["ignoreUid"]
            smallImage = intent["smallImage"]
            largeImage = intent["largeImage"]

            // A non-numeric value such as "abc" is logged and leaves dateSent at the message's
            // default. Fields set afterwards are still filled in.
            try {
                val dateSent: String? = intent["dateSent"]
                dateSent?.let { this.dateSent = dateSent.toLong() }
            } catch (e: NumberFormatException) {
                if (FlipLog.MAIN.enabled) {
                    Log.w(FlipLog.tag, "notification dateSent is not a number", e)
                }
            }

            usage_event_type = intent["usage_event_type"]
            flab_cell_id = intent["flab_cell_id"]
            flab_experiment_id = intent["flab_experiment_id"]

            try {
                val expireAt = intent["expireAt"]
                expireAt?.let { this.expireAt = expireAt.toLong() }
            } catch (e: NumberFormatException) {
                if (FlipLog.MAIN.enabled) {
                    Log.w(FlipLog.tag, "notification expireAt is not a number", e)
                }
            }

            val groupString: String? = intent["group"]
            groupString?.let {
                // A null decode result leaves the message's group unchanged.
                val group = BinaryDecoder.decode(it, NotificationMessage.Group::class.java)
                group?.let { this.group = group }
            }
        }

        return message
    }

    fun onUserSignedIn(user: UserSession) {
        // Uses the same gates as registerUser, so a user who is already registered, mid-request or
        // eligible is not sent.
        registerUser(user)
    }

    /**
     * The unregister call, the token fetch for the event and the registration all finish
     * asynchronously, so their completions can arrive in any order.
     */
    fun onUserChanged(current: UserSession, oldUser: UserSession?) {
        if (oldUser != null) {
            unregisterUser(oldUser)
        }

        // The flag is cleared so the old user's registration does not stop registerUser from
        // registering current.
        fcmRegisteredWithFlap = false

        // The switch event is posted even when the token comes back null.
        fetchFcmToken { token ->
            eventRelay.post(
                UserSwitchEvent(
                    current,
                    oldUser,
                    token
                )
            )
        }

        // also try to register the new one
        if (!isUserEligible()) {
            // The eligibility check reads FlipboardManager's current user, not the current
            // parameter.
            registerUser(current)
        }
    }

}

package app.ads2

import android.os.Bundle
import app.experiments.ExperimentsManager
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.core.R
import flipboard.io.FavoritesManager
import flipboard.login.OnboardingController
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver

/**
 * Handles sign in and account creation.
 */
object SignInManager {

    interface SignInResultListener {
        fun onFailure(errorMessage: String?, credentials: Credentials?)
        fun onSuccess(signInMethod: SignInMethod, isLogging: Boolean, credentials: Credentials?)
    }

    private object UpsyncErrorConsumer: Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logUpsyncError(t)
        }

        private fun logUpsyncError(t: Throwable) {
            CrashlyticsLogger.logException(RuntimeException("Error upsyncing state before creating an account", t))
        }
    }

    class Credentials(val email: String, private val fullName: String?, val password: String,
                      private val idToken: String?, val isFromSmartLock: Boolean, val isSavedCredential: Boolean)

    @JvmStatic
    fun trackActivation(navFrom: String) {
        val flipboard = FlipboardManager.instance
        /**
         * Branch-enabled installs report under branch_firstlaunch so the two first-launch flows
         * can be told apart.
         */
        val category = if (flipboard.isBranchEnabled) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.activated, category)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)

        val onboardingController = OnboardingController
        /**
         * Each let copies a non-null value and then nulls the field, so a later activation or
         * signOut cannot send it again.
         */
        onboardingController.origin?.let {
            usageEvent.set(UsageEvent.CommonEventData.method, it)
            onboardingController.origin = null
        }
        onboardingController.sectionId?.let {
            usageEvent.set(UsageEvent.CommonEventData.section_id, it)
            onboardingController.sectionId = null
        }
        onboardingController.campaign?.let {
            usageEvent.set(UsageEvent.CommonEventData.refer_url, it)
            onboardingController.campaign = null
        }
        onboardingController.referrer?.let {
            usageEvent.set(UsageEvent.CommonEventData.url, it)
            onboardingController.referrer = null
        }

        val adjustTracker = AdjustTracker
        /**
         * The three Adjust tracker values are set on every call, with no null check, unlike the
         * onboarding fields above.
         */
        usageEvent.set(UsageEvent.CommonEventData.tracker_token, adjustTracker.token)
        usageEvent.set(UsageEvent.CommonEventData.ad_campaign, adjustTracker.adCampaign)
        usageEvent.set(UsageEvent.CommonEventData.ad_group, adjustTracker.adGroup)
        usageEvent.submit()
        /**
         * Set after submit; signOut sets the same value directly for non-Boxer builds instead of
         * calling this method.
         */
        OnboardingState.state = 3

        val params = Bundle()
        params.putString("source", navFrom)
        flipboard.firebaseAnalytics.logEvent("activated", params)

        /**
         * The Adjust event uses a fixed token string, so every activation reports as the same
         * Adjust event.
         */
        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
    }

    /**
     * Only Boxer builds change the chain. They turn on auto-sync for the current user and, if a
     * pending state exists, upload it first; flatMap subscribes to createObservable only after the
     * upload emits. pendingState is nulled before the upload starts, so a second call cannot send
     * it again. Other builds, or an empty pending state, return createObservable unchanged.
     */
    private fun upsyncThen(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        var upsynced: Observable<UserInfo> = createObservable
        if (FlipboardManager.instance.isBoxerBuild) {
            val user = FlipboardManager.instance.currentUser
            user.applyChange { setSyncPending(user) }
            user.pendingState?.let {
                user.pendingState = null
                // doOnError only logs; the error still reaches downstream handlers, and flatMap
                // never runs, so the account request is not made.
                upsynced = user.putUserStateRemote(it)
                        .doOnError(UpsyncErrorConsumer)
                        .flatMap { createObservable }
            }
        }
        return upsynced
    }

    /**
     * Used as the change block for applyChange; always returns true after enabling auto-sync.
     */
    private fun setSyncPending(user: UserSession): Boolean {
        user.autoSyncEnabled = true
        return true
    }

    /**
     * Shared by signInWithCredentials and signInWithMagicLink. On failure it picks a message and
     * reports it through showError. On success it saves experiments, builds and switches to a new
     * UserSession, starts magazine and favorites fetches, then syncs down; onSyncComplete reports
     * the result when sync ends.
     */
    internal fun handleLoginResponse(response: UserInfo, credentials: Credentials?, resultListener: SignInResultListener) {
        if (!response.success) {
            var errorMessage: String
            var hasInvalidCredentials = false
            // Example: code 1102 whose loginDetails.error is 3111 shows the server's errormessage;
            // 1107 without loginDetails shows the generic unauthorized string; any other code
            // shows the try-again string. Credentials go back to the listener only for 1102 and
            // 1107.
            if (response.errorcode == 1102 || response.errorcode == 1107) {
                hasInvalidCredentials = true
                if (response.loginDetails != null && response.loginDetails.error == 3111) {
                    errorMessage = response.errormessage
                } else {
                    errorMessage = FlipboardManager.instance.appContext.getString(R.string.generic_unauthorized_err_msg)
                }
            } else {
                errorMessage = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
            }

            // The numeric error code becomes the errorType string for the display_error event;
            // isLogin is always true here.
            SignInManager.showError(resultListener, SignInMethod.flipboard, errorMessage, response.errorcode.toString(), true,
                    if (hasInvalidCredentials) credentials else null)
        } else {
            ExperimentsManager.saveServerExperiments(response.experiments)
            // When the server nests the account under userInfo that object is used, otherwise the
            // top-level response itself.
            val userInfo = response.userInfo ?: response
            val flipboard = FlipboardManager.instance
            val session = UserSession(userInfo.userid)
            session.apEligible = userInfo.apEligible
            session.apEnabled = userInfo.apEnabled
            session.syncServices(userInfo.myServices)
            session.setMagazines(userInfo.magazines)
            flipboard.switchUser(session)
            // currentUser is read after switchUser, so the fetch and the sync below act on the
            // session switched in above.
            FlipboardManager.instance.currentUser.fetchMagazines()
            // Favorites are fetched for their side effects only; nothing here reads the result.
            FavoritesManager.fetchFavorites().subscribe(DisposableObserver())

            FlipboardManager.instance.currentUser.syncDownWithCallback { _, status, _ ->
                onSyncComplete(resultListener, credentials, status)
            }
        }
    }

    /** Makes the signed-in user of [response] the current user and syncs it down, then calls [onSynced]. */
    private fun loginUser(response: UserInfo, onSynced: (UserSession, UserSession.SyncStatus, Any?) -> Unit) {
        val userInfo = response.userInfo ?: response
        val session = UserSession(userInfo.userid)
        session.apEligible = userInfo.apEligible
        session.apEnabled = userInfo.apEnabled
        session.syncServices(userInfo.myServices)
        session.setMagazines(userInfo.magazines)
        FlipboardManager.instance.switchUser(session)
        // Unlike handleLoginResponse, this syncs the local session object; experiments must be
        // saved by the caller before calling it.
        session.syncDownWithCallback { user, status, arg -> onSynced(user, status, arg) }
    }

    /**
     * Only the two terminal statuses finish sign-in; other statuses are ignored. A failed sync
     * still counts as a login: first launch is marked done and the listener gets success.
     */
    private fun onSyncComplete(resultListener: SignInResultListener, credentials: Credentials?, status: UserSession.SyncStatus) {
        if (status == UserSession.SyncStatus.SYNC_FAILED || status == UserSession.SyncStatus.SYNC_SUCCEEDED) {
            FlipboardManager.instance.markFirstLaunchDone()
            trackSignIn(resultListener, SignInMethod.flipboard, true, credentials)
        }
    }

    /**
     * True when the current user has no Flipboard account or the stored flag is set; the flag
     * reads false when absent.
     */
    @JvmStatic
    val hasPendingAccountDetails: Boolean
        get() = (FlipboardManager.instance.currentUser.isFlipboardAccountMissing ||
                FlipboardManager.instance.preferences.getBoolean("pref_pending_account_details", false))

    /**
     * Tracking runs on the calling thread, while onFailure is posted to the UI thread, so the
     * IO-thread Rx callbacks can call this directly.
     */
    internal fun showError(listener: SignInResultListener, signInMethod: SignInMethod, errorMessage: String?, errorType: String?, isLogin: Boolean, credentials: Credentials? = null) {
        trackDisplayError(errorType, signInMethod, isLogin)
        FlipboardManager.instance.runOnUiThread {
            listener.onFailure(errorMessage, credentials)
        }
    }

    /**
     * The event name depends on isLogin, e.g. true gives "logged_in" and false "created_account".
     * Smart Lock credentials add "saved_credential" or "sign_in_hint". Success is then posted to
     * the UI thread inside a DeferredAction.
     */
    internal fun trackSignIn(listener: SignInResultListener, signInMethod: SignInMethod, isLogin: Boolean, credentials: Credentials?) {
        val action = if (isLogin) "logged_in" else "created_account"
        val params = Bundle()
        params.putString("method", signInMethod.name)
        if (credentials != null && credentials.isFromSmartLock) {
            params.putString("smart_lock_usage_type",
                    if (credentials.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent(action, params)

        FlipboardManager.instance.runOnUiThread(DeferredAction(listener, signInMethod, isLogin, credentials))
    }

    /**
     * The connect request is wrapped by upsyncThen, so Boxer builds upload pending state first. On
     * success, a user id different from the current one gets a new session that syncs down and is
     * then switched in; otherwise the current session is updated in place. result.hasToc, not a
     * caller flag, decides whether trackSignIn logs a login or an account creation.
     */
    fun signInWithPassword(usernameOrEmail: String, password: String, fullName: String?, idToken: String?, resultListener: SignInResultListener) {
        val format = if (FlipboardManager.instance.isBoxerBuild) "briefing_plus" else "flipboard"
        val signInUpsynced = upsyncThen(FlipboardManager.instance.accountService.apiService
                .connectAccount(usernameOrEmail, fullName, password, null, format, idToken)
                .subscribeOnIoThread()
                .doOnNext { result ->
                    if (!result.success) {
                        // Failures on this path pass no errorType and count as sign-up, not login,
                        // in the display_error event.
                        SignInManager.showError(resultListener, SignInMethod.flipboard, result.errormessage, null, false)
                    } else {
                        ExperimentsManager.saveServerExperiments(result.experiments)
                        val userInfo = result.userInfo ?: result
                        val userId = userInfo.userid
                        val flipboard = FlipboardManager.instance
                        // If the user changed, then sync down their new session and switch to it
                        if (userId != flipboard.currentUser.userId) {
                            val session = UserSession(userId)
                            // The callback is registered before switchUser, and on completion it
                            // reads currentUser rather than the local session.
                            session.syncDownWithCallback {
                                _, status, _ ->
                                if (status == UserSession.SyncStatus.SYNC_FAILED || status == UserSession.SyncStatus.SYNC_SUCCEEDED) {
                                    val currentSession = FlipboardManager.instance.currentUser
                                    currentSession.syncServices(userInfo.myServices)
                                    currentSession.setMagazines(userInfo.magazines)
                                    SignInManager.trackSignIn(resultListener, SignInMethod.flipboard, result.hasToc,
                                            Credentials(usernameOrEmail, fullName, password, idToken, (idToken != null), false))
                                }
                            }
                            flipboard.switchUser(session)
                        } else {
                            val currentSession = flipboard.currentUser
                            currentSession.syncServices(userInfo.myServices)
                            currentSession.setMagazines(userInfo.magazines)
                            SignInManager.trackSignIn(resultListener, SignInMethod.flipboard, result.hasToc,
                                    Credentials(usernameOrEmail, fullName, password, idToken, (idToken != null), false))
                        }
                    }
                }.doOnError {
                    SignInManager.showError(resultListener, SignInMethod.flipboard, null, null, false)
                })
        // Subscribing starts the chain; without it neither the upload nor the connect request
        // would run.
        signInUpsynced.subscribe(DisposableObserver())
    }

    /**
     * The identifier is mapped first, so an unsupported service throws IllegalArgumentException
     * before any error callback. A blank token fails with "empty_token" and makes no request.
     * isLogin selects loginWithSso or connectWithSso, and either call goes through upsyncThen.
     */
    fun signInWithService(serviceIdentifier: String, token: String, fullName: String?, idToken: String?, isLogin: Boolean, resultListener: SignInResultListener) {
        val signInMethod = serviceToSignInMethod(serviceIdentifier)

        if (token.isBlank()) {
            showError(resultListener, signInMethod, null, "empty_token", isLogin)
            return
        }

        val userInfoObservable = if (isLogin)
            FlipboardManager.instance.accountService.apiService.loginWithSso(serviceIdentifier, token, fullName, idToken)
        else
            FlipboardManager.instance.accountService.apiService.connectWithSso(serviceIdentifier, token, fullName, idToken)
        val signInUpsynced = upsyncThen(userInfoObservable)
        signInUpsynced.subscribeOnIoThread().doOnNext(Consumer { user ->
            when {
                user == null -> {
                    SignInManager.showError(resultListener, signInMethod, "Unexpected null response from flap", "empty_flap_response", isLogin)
                }
                !user.success -> {
                    SignInManager.showError(resultListener, signInMethod, user.errormessage, user.errorcode.toString(), isLogin)
                }
                else -> {
                    ExperimentsManager.saveServerExperiments(user.experiments)
                    // On a terminal sync status, first launch is marked done only for logins;
                    // success is reported with null credentials and hasToc as the login flag.
                    loginUser(user) { _, status, _ ->
                        if (status == UserSession.SyncStatus.SYNC_FAILED || status == UserSession.SyncStatus.SYNC_SUCCEEDED) {
                            if (isLogin) {
                                FlipboardManager.instance.markFirstLaunchDone()
                            }
                            SignInManager.trackSignIn(resultListener, signInMethod, user.hasToc, null)
                        }
                    }
                }
            }
        }).doOnError(Consumer { throwable ->
            showError(resultListener, signInMethod, throwable.message, throwable.message, isLogin)
        }).subscribe(DisposableObserver())
    }

    /**
     * Login passes TRUE as the third argument and sign-up passes null. Responses go through
     * handleLoginResponse, without an upsync. Transport errors show the offline string when
     * networkManager reports no connection, otherwise the try-again string.
     */
    fun signInWithCredentials(userCredential: Credentials, isLogin: Boolean, resultListener: SignInResultListener) {
        val signInObservable = FlipboardManager.instance.accountService.apiService
                .login(userCredential.email, userCredential.password, if (isLogin) java.lang.Boolean.TRUE else null)
        signInObservable.subscribeOnIoThread().doOnNext(Consumer { result: UserInfo -> handleLoginResponse(result, userCredential, resultListener) })
                .doOnError(Consumer {
                    var errorMessage: String
                    if (!FlipboardManager.instance.networkManager.isConnected) {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.fl_account_login_failed_offline_message)
                    } else {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                    }
                    SignInManager.showError(resultListener, SignInMethod.flipboard, errorMessage, null, true)
                }).subscribe(DisposableObserver())
    }

    fun signIn(usernameOrEmail: String, password: String, idToken: String?, isLogin: Boolean, resultListener: SignInResultListener) {
        // No full name is supplied, and Smart Lock usage follows from whether an idToken is
        // present.
        val credential = Credentials(usernameOrEmail, null,
                password, idToken, (idToken != null), false)
        SignInManager.signInWithCredentials(credential, isLogin, resultListener)
    }

    fun signInWithMagicLink(email: String, token: String, resultListener: SignInResultListener) {
        val signInObservable = FlipboardManager.instance.accountService.apiService.loginWithMagicLink(email, token)
        // Null credentials are passed, so a rejected magic link never hands credentials back to
        // the listener.
        signInObservable.subscribeOnIoThread().doOnNext(Consumer {
            result: UserInfo -> handleLoginResponse(result, null, resultListener)
        })
                .doOnError(Consumer {
                    var errorMessage: String
                    if (!FlipboardManager.instance.networkManager.isConnected) {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.fl_account_login_failed_offline_message)
                    } else {
                        errorMessage = FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                    }
                    SignInManager.showError(resultListener, SignInMethod.flipboard, errorMessage, null, true)
                }).subscribe(DisposableObserver())
    }

    /**
     * "googleplus" maps to google; any other unlisted identifier throws.
     */
    fun serviceToSignInMethod(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "facebook" -> SignInMethod.facebook
            "twitter" -> SignInMethod.twitter
            "googleplus" -> SignInMethod.google
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    fun requestMagicLink2(email: String, onRequestFinish: (errorMessage: String?) -> Unit) {
        // The request is observed on the main thread, so both callback wrappers invoke
        // onRequestFinish there.
        val resultObservable = FlipboardManager.instance.accountService.apiService.requestMagicLink(email)
                .subscribeOnIoThread()
                .observeOnMainThread()
        resultObservable.doOnNext(LoginResultCallback(onRequestFinish))
                .doOnError(LoginErrorCallback(onRequestFinish))
                .subscribe(DisposableObserver())
    }

    // Sign In Method defines from where user chose to sign in.
    enum class SignInMethod {
        /**
         * trackSignIn logs the entry's name as the "method" value, so renaming an entry changes
         * the analytics data.
         */
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    /**
     * The enum value itself goes in as target_id, and isLogin picks "signin" or "signup" as
     * nav_from.
     */
    fun trackDisplayError(errorType: String?, signInMethod: SignInMethod, isLogin: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display_error,
                UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, errorType)
        usageEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (isLogin) "signin" else "signup")
        usageEvent.submit()
    }

    /**
     * Outside onboarding, Boxer builds record activation while other builds only set the
     * onboarding state, and both add topic picker sections. Every call then marks first launch
     * done, clears the pending sync flag and removes the redirect preference; apply() writes the
     * preference asynchronously.
     */
    fun signOut(fromOnboarding: Boolean, navFrom: String) {
        if (!fromOnboarding) {
            if (FlipboardManager.instance.isBoxerBuild) {
                trackActivation(navFrom)
            } else {
                OnboardingState.state = 3
            }
            FirstLaunchUtil.addTopicPickerSections()
        }
        FlipboardManager.instance.markFirstLaunchDone()
        FlipboardManager.instance.setPendingSync(false)
        FlipboardManager.instance.preferences.edit()
                .remove("key_playstore_flipit_redirect")
                .apply()
    }
}

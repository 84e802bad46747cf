/*
 * Runs the screen that connects a third-party service account, choosing one of three sign-in paths
 * in onCreate. For the "youtube" service with Google Play services available, a platform sign-in
 * handler is used; a service whose authenticationMode is "native" gets a username/password form;
 * every other service gets a WebView that loads the login or subscribe page. Each path ends by
 * passing a UserInfo to the companion's loginWithUserInfo, which records usage and analytics
 * events, syncs the current user's services, opens a section and finishes. The web path reads its
 * result from custom-scheme URLs that the page navigates to, and the native path posts credentials
 * through the API service. Dialogs are shown and later dismissed by the tags "loading" and
 * "authenticating", so every show needs a dismiss with the same tag.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ads2.HelpshiftSupport
import app.ads2.SignInManager
import app.auth.FeatureFlags
import app.auth.SignInResultListener
import app.util.AgentInfoHolder
import app.util.StringFormatter
import app.util2.AndroidUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.IconButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionLauncher
import flipboard.io.ApiCookieJar
import flipboard.model.ConfigService
import flipboard.model.UserInfo
import flipboard.service.AppManager
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import java.util.regex.Pattern
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URLDecoder
import rx.DisposableObserver
import serialization.BinaryDecoder

class ServiceLoginActivity : BaseActivity() {
    /**
     * Resolved lazily on first access, after the activity has a context. It is shown as the field
     * error whenever a native-login field is blank.
     */
    private val reasonRequiredMessage: String by lazy { getString(R.string.fl_account_reason_required) }
    /**
     * Login button text color used while both fields hold non-blank text. The next field is the
     * color used while the button is disabled.
     */
    private val enabledTextColor: Int by lazy { ContextCompat.getColor(this, R.color.white) }
    private val disabledTextColor: Int by lazy { ContextCompat.getColor(this, R.color.white_30) }

    /**
     * Set in onCreate only after the config lookup succeeds. applyTabletDialogSize does nothing
     * while this is null.
     */
    private var service: ConfigService? = null
    /**
     * Assigned only on the web path. It stays null for native and platform sign-in, so
     * onBackPressed then goes straight to the default behavior.
     */
    private var webView: FLWebView? = null
    /**
     * Uptime of the last back press that passed the 400 ms gap check in onBackPressed. A press
     * that fails the check does not update it.
     */
    private var lastBackPressTime = 0L
    private var serviceId: String? = null
    private var serviceHost: String? = null
    private var subscribe = false
    private var tokenParameter: String? = null
    private var entrySectionId: String? = null
    private var openedFrom: String? = null
    /**
     * Non-null only on the "youtube" platform path. onActivityResult forwards results to it only
     * in that case.
     */
    private var signInHandler: FeatureFlags? = null

    override fun getScreenName(): String = "service_login"

    /** True while the screen is still there to show results on. */
    internal fun isActive(): Boolean = !isFinishing && !isDestroyed

    /**
     * Lets nested listeners reach the companion's login flow with this activity as the target.
     */
    internal fun loginWithUserInfo(loginResult: UserInfo) = loginWithUserInfo(this, loginResult)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The platform handler was started with request code 3242 and receives every result here,
        // so it can pick out its own.
        signInHandler?.handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the tablet dialog size, because portrait and landscape use different
        // configured dimensions.
        applyTabletDialogSize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns early when the base class has already begun finishing, so no layout or sign-in
        // is set up.
        if (isFinishing) return

        val intent = intent
        serviceId = intent.getStringExtra("service")
        serviceHost = intent.getStringExtra("service_host")
        subscribe = intent.getBooleanExtra("subscribe", false)
        tokenParameter = intent.getStringExtra("extra_query_parameter_token")
        entrySectionId = intent.getStringExtra("extra_entry_section_id")
        openedFrom = intent.getStringExtra("extra_usage_login_opened_from")
        val service = AppManager.instance().findConfigService(serviceId)
        // An unknown or missing "service" extra leaves nothing to sign in to, so the screen logs
        // the problem and closes.
        if (service == null) {
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "missing service for ServiceLoginActivity"
                )
            }
            finish()
            return
        }
        this@ServiceLoginActivity.service = service

        // check if service login should be handled using platform
        if (serviceId == "youtube" && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                applicationContext
            ) == ConnectionResult.SUCCESS) {
            // Request code 3242 ties the platform sign-in result back to this handler through
            // onActivityResult. Cancelling shows a toast and closes the screen, while an error
            // keeps it open with a dialog.
            signInHandler = FeatureFlags(this, FeatureFlags.AuthScope.YouTube, 3242, object : SignInResultListener {
                override fun onSignInCancelled(signInMethod: SignInManager.SignInMethod) {
                    AndroidUtils.showShortToastRes(this@ServiceLoginActivity, R.string.google_sign_in_error_aborted)
                    finish()
                }
                override fun onSignInSuccess(
                    serviceId: String,
                    token: String?,
                    serviceRegistrationToken: String?,
                    sourceURL: String?
                ) {
                    // Exchanges the platform token for a UserInfo. The network call runs on the io
                    // scheduler and the callback runs on the main thread, where
                    // ServiceLoginCallback completes the login.
                    AppManager.instance()
                        .networkClient()
                        .apiService
                        .loginWithToken(this@ServiceLoginActivity.serviceId, token, serviceRegistrationToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ServiceLoginCallback(this@ServiceLoginActivity))
                }
                override fun onSignInError(serviceId: String, message: String?, signInMethod: String?) {
                    // Skips the dialog once the activity is finishing or destroyed, because a
                    // dialog cannot attach to a dead window.
                    if (isActive()) {
                        DialogHelper.showErrorDialog(
                            this@ServiceLoginActivity,
                            getString(R.string.generic_login_err_title),
                            message,
                            true
                        )
                    }
                }
            }).also {
                // Starts sign-in right away. This path calls no setContentView, so the platform
                // sign-in UI is all the user sees.
                it.start(this)
            }
        } else if ("native" == service.authenticationMode) {
            setUpNativeLogin(service)
        } else {
            setUpWebLogin()
        }
    }

    private fun setUpNativeLogin(service: ConfigService) {
        val activity = this
        // Builds the form and wires watchers so the login button is enabled only when both fields
        // have non-blank text.
        activity.setContentView(R.layout.service_login_native)
        val toolbar = activity.findViewById<FLToolbar>(R.id.service_login_native_toolbar)

        toolbar.title = when(service.id) {
            "bluesky" -> {
                "Bluesky (beta)"
            }
            else -> {
                // Every service other than "bluesky" uses its configured name as the title.
                service.getName()
            }
        }

        val helpButton =
            LayoutInflater.from(activity).inflate(R.layout.toolbar_text_button, toolbar, false) as TextView

        helpButton.setText(R.string.help_button)
        helpButton.isAllCaps = true
        // Opens the FAQ screen. The help button is inflated with the toolbar as parent but not
        // attached, then added explicitly.
        helpButton.setOnClickListener { onHelpClicked(activity, it) }
        toolbar.addView(helpButton)
        activity.setSupportActionBar(toolbar)

        val usernameOrEmail = activity.findViewById<TextInputLayout>(R.id.service_login_native_username_or_email_input_layout)
        val usernameOrEmailEditor = activity.findViewById<EditText>(R.id.service_login_native_username_or_email)
        val password = activity.findViewById<TextInputLayout>(R.id.service_login_native_password_input_layout)
        val passwordEditor = activity.findViewById<EditText>(R.id.service_login_native_password)
        val loginButton = activity.findViewById<IconButton>(R.id.service_login_native_login_button)
        // Each watcher gets both editors, so an edit in either field re-checks both before the
        // button state is set.
        usernameOrEmailEditor.addTextChangedListener(UsernameWatcher(usernameOrEmail, activity, usernameOrEmailEditor, passwordEditor, loginButton))
        passwordEditor.addTextChangedListener(PasswordWatcher(password, activity, usernameOrEmailEditor, passwordEditor, loginButton))
        loginButton.setOnClickListener { onLoginButtonClicked(passwordEditor, service, activity, usernameOrEmailEditor, it) }
        // Sets the initial button state before any typing. With both fields empty, the button
        // starts disabled.
        refreshLoginButton(usernameOrEmailEditor, passwordEditor, loginButton, activity)
    }

    private fun applyTabletDialogSize() {
        val service = service ?: return
        // Only the portrait values decide whether any sizing happens. In landscape the landscape
        // values are then used even if they are zero.
        if (service.loginPageTabletPortraitWidth > 0
            || service.loginPageTabletPortraitHeight > 0
        ) {
            val width: Int
            val height: Int
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = service.loginPageTabletPortraitWidth
                height = service.loginPageTabletPortraitHeight
            } else {
                width = service.loginPageTabletLandscapeWidth
                height = service.loginPageTabletLandscapeHeight
            }
            // The first child of the android.R.id.content container is the root view inflated by
            // setContentView, and that view gets resized.
            val decorView = findViewById<View>(android.R.id.content) as? ViewGroup
            if (decorView != null) {
                val contentView = decorView.getChildAt(0)
                if (contentView != null) {
                    val layoutParams = contentView.layoutParams
                    val metrics = resources.displayMetrics
                    // A configured dimension of 0 means WRAP_CONTENT; other values are dp
                    // converted to pixels. For example, 540 dp at density 2.0 gives 1080 px.
                    layoutParams.width =
                        if (width == 0) ViewGroup.LayoutParams.WRAP_CONTENT else TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), metrics
                        ).toInt()
                    layoutParams.height =
                        if (height == 0) ViewGroup.LayoutParams.WRAP_CONTENT else TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            height.toFloat(),
                            metrics
                        ).toInt()
                    // Reassigning the layout params is needed to trigger a relayout with the new
                    // size.
                    contentView.layoutParams = layoutParams
                }
            }
        }
    }

    private fun setUpWebLogin() {
        // Phones use a full-screen layout. Tablets use a dialog-style layout that wraps its
        // content and then applies the configured size.
        if (!AppManager.instance().isTablet) {
            setContentView(R.layout.service_login_web)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        } else {
            setContentView(R.layout.service_login_web_dialog)
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            applyTabletDialogSize()
        }
        setBottomSheetEnabled(false)
        val user = AppManager.instance().currentUser()
        // A subscribe request builds a subscribe URL; otherwise the login URL is built, and only
        // that one uses serviceHost.
        var url = if (subscribe) {
            AppManager.instance().flapClient.buildSubscribeUrl(user, serviceId)
        } else {
            AppManager.instance().flapClient.buildLoginServiceUrl(user, serviceId, serviceHost)
        }
        if (tokenParameter != null) {
            url = StringFormatter.format(
                if (url.contains("?")) "%s&token=%s" else "%s?token=%s",
                url,
                tokenParameter
            )
        }
        log.info("login: %s -> %s", serviceId, url)
        val webView = findViewById<FLWebView>(R.id.web_view)
        val settings = webView.settings
        // Turns off WebView password and form saving and loads pages without the cache, so no
        // credentials or stale pages are kept between attempts.
        settings.savePassword = false
        settings.saveFormData = false
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        this.webView = webView
        val manager = CookieManager.getInstance()
        // Clears all WebView cookies, then copies in the cookies held by the app's API client
        // cookie jar. The page therefore starts with the same cookies as the app's API calls.
        manager.removeAllCookies(null)
        manager.setAcceptCookie(true)
        val provider = (AppManager.instance().networkManager.client.cookieJar as? ApiCookieJar)
        provider?.cookies?.forEach { cookie ->
            manager.setCookie(
                cookie.domain,
                cookie.toString()
            )
        }
        // Persists the copied cookies before the page request goes out.
        manager.flush()
        val currentWebView = this.webView
        if (currentWebView != null) {
            currentWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    log.info("page end: %s", url)
                    if (isActive()) {
                        // Closes the loading dialog shown before each navigation and before the
                        // first load.
                        DialogHelper.dismissDialog(this@ServiceLoginActivity, "loading")
                    }
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    log.info("page start: %s", url)
                    if (isActive()) {
                        AppManager.instance().networkManager.trackUrl(url)
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // After the activity is finishing or destroyed, every navigation is swallowed,
                    // so nothing loads into a dead screen.
                    if (!this@ServiceLoginActivity.isActive()) {
                        return true
                    }
                    log.info("loading: %s", url)
                    // Shown for every URL before the scheme checks, and dismissed in
                    // onPageFinished.
                    DialogHelper.showLoadingDialog(this@ServiceLoginActivity)
                    if (url.startsWith("flipboard://yoyo?json=")) {
                        val json = URLDecoder.decode(url.substring(22), "UTF-8")
                        var loginResult: UserInfo? =
                            BinaryDecoder.decode(json, UserInfo::class.java)
                        // A failed decode is replaced by a fresh UserInfo, so the checks below
                        // need no null handling.
                        if (loginResult == null) {
                            loginResult = UserInfo()
                        }
                        if (loginResult.success) {
                            loginWithUserInfo(this@ServiceLoginActivity, loginResult.get())
                        } else if (loginResult.errorcode == 1103) {
                            log.info(
                                "%s: login was canceled: %s",
                                serviceId,
                                loginResult
                            )
                            finish()
                        } else {
                            // Uses the server's display message when present, otherwise a generic
                            // message. The screen stays open behind the error dialog.
                            val errorMessage =
                                loginResult.displaymessage ?: resources.getString(R.string.generic_login_err_msg)
                            DialogHelper.showErrorDialog(
                                this@ServiceLoginActivity,
                                getString(R.string.generic_login_err_title),
                                errorMessage,
                                true
                            )
                        }
                        // The result URL is always consumed, so the WebView never tries to load
                        // the custom scheme.
                        return true
                    }

                    if (url.startsWith("flipboard://openUrl?url=")) {
                        // Opens the page named in the "url" query parameter in an external viewer
                        // instead of inside the login WebView.
                        val clickedUrl = Uri.parse(url).getQueryParameter("url")
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickedUrl))
                        startActivity(intent)
                        return true
                    }
                    if (url.startsWith("market:")) {
                        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // A market link is started only if some app can handle it, but it is
                        // consumed either way, so the WebView never loads it.
                        if (AgentInfoHolder.canResolveIntent(this@ServiceLoginActivity, marketIntent)) {
                            startActivity(marketIntent)
                        }
                        return true
                    }
                    // Handle mailto: links
                    if (url.startsWith("mailto:")) {
                        val email =
                            Intent(Intent.ACTION_SENDTO).setDataAndType(Uri.parse(url), "text/html")
                        // Only a resolvable mail intent is consumed, and it also closes this
                        // screen. Otherwise the method falls through and the WebView gets the URL.
                        if (AgentInfoHolder.canResolveIntent(this@ServiceLoginActivity, email)) {
                            finish()
                            startActivity(email)
                            return true
                        }
                    }
                    // Returning false lets the WebView load every other URL itself.
                    return false
                }
            }
        }
        DialogHelper.showLoadingDialog(this)
        log.info("load url %s", url)
        // The loading dialog shown on the line before is dismissed by onPageFinished when this
        // first page completes.
        this.webView?.loadUrl(url)
    }

    override fun onBackPressed() {
        val webView = webView
        if (webView != null) {
            val now = SystemClock.uptimeMillis()
            // If there's been roughly no back press recently...
            if (!AppManager.instance().hasTouchActive()
                && now - lastBackPressTime >= 400
            ) {
                lastBackPressTime = now
                // And there's a page back in history.
                if (webView.canGoBack()) {
                    // Go back in the web view.
                    webView.goBack()
                    return
                }
            }
        }
        // Reached when there is no WebView, no history, or the press came too soon or during a
        // touch.
        super.onBackPressed()
    }

    /**
     * Receives the result of the platform token login and completes the flow the same way the
     * native form does.
     */
    private class ServiceLoginCallback constructor(
        private val activity: ServiceLoginActivity
    ) :
        DisposableObserver<UserInfo>() {
        override fun onNext(result: UserInfo) {
            DialogHelper.dismissDialog(activity, "authenticating")
            AndroidUtils.showShortToastRes(activity, R.string.native_sign_in_progress_login_succeeded)
            loginWithUserInfo(activity, result.get())
            log.info("native login, service: %s", activity.serviceId)
        }

        override fun onError(e: Throwable) {
            // On failure the screen stays open, and the dialog and toast are skipped once the
            // activity is gone.
            if (activity.isActive()) {
                DialogHelper.dismissDialog(activity, "authenticating")
                AndroidUtils.showShortToastRes(activity, R.string.native_sign_in_progress_login_failed)
            }
        }
    }

    private class UsernameWatcher(private val layout: TextInputLayout, private val activity: ServiceLoginActivity, private val text: EditText, private val text1: EditText, private val button: IconButton) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(s: Editable?) {
            // A blank or null value shows the required-field error, and any non-blank text clears
            // it. The button is then re-evaluated from both editors, not just this one.
            layout.error = if (s != null && !s.isBlank()) null else activity.reasonRequiredMessage
            refreshLoginButton(text, text1, button, activity)
        }
    }

    private class PasswordWatcher(private val layout: TextInputLayout, private val activity: ServiceLoginActivity, private val text: EditText, private val text1: EditText, private val button: IconButton) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Same rule as the username watcher: blank means the required-field error, and the
            // button state is recomputed from both fields.
            layout.error = if (s != null && !s.isBlank()) null else activity.reasonRequiredMessage
            refreshLoginButton(text, text1, button, activity)
        }
    }

    companion object {
        private val log: FlipLog = FlipLog.getOrCreate("servicelogin")
        /**
         * Matches four groups of four lowercase letters or digits joined by hyphens, such as
         * "abcd-1234-efgh-5678". Uppercase letters or other lengths fail the match.
         */
        private val APP_PASSWORD_PATTERN = Pattern.compile("[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}")

        private fun loginWithUserInfo(activity: ServiceLoginActivity, loginResult: UserInfo) {
            // Without a service id there is nothing to record or connect, so no events are sent
            // and the screen stays as it is.
            val serviceId = activity.serviceId ?: return
            val event = UsageEvent.create(
                UsageEvent.EventAction.login,
                UsageEvent.EventCategory.social
            )
            event.set(UsageEvent.CommonEventData.target_id, serviceId)
            event.set(UsageEvent.CommonEventData.nav_from, activity.openedFrom)
            event.submit()
            // Marks the result OK before navigation, so the caller sees success once this screen
            // finishes.
            activity.setResult(Activity.RESULT_OK)
            onServiceLoggedIn(serviceId)
            completeServiceLogin(
                serviceId,
                loginResult,
                "social_login"
            ) { _, section, _ ->
                AppManager.instance().postToMain {
                    if (activity.isActive()) {
                        val itemId = activity.entrySectionId
                        when {
                            // An explicit entry section from the launching intent wins over the
                            // section of the newly connected account. If neither exists, the
                            // screen just finishes.
                            itemId != null -> {
                                SectionLauncher.fromSectionId(itemId).open(activity, "social_login")
                            }
                            section != null -> {
                                val navigation = SectionLauncher.fromSection(section)
                                navigation.open(activity, "social_login")
                            }
                            else -> {}
                        }
                        activity.finish()
                    }
                }
            }
        }

        /** Records the service sign-in in analytics. */
        private fun onServiceLoggedIn(serviceId: String) {
            val params = android.os.Bundle()
            params.putString("service", serviceId)
            FlipboardManager.instance.firebaseAnalytics.logEvent("service_login", params)
        }

        /**
         * Takes the user's connected services from [loginResult] and passes the section of the
         * service just connected on to [onDone] (the user, the section, and [navFrom]).
         */
        private fun completeServiceLogin(serviceId: String, loginResult: UserInfo, navFrom: String, onDone: (Any?, Section?, String) -> Unit) {
            val user = FlipboardManager.instance.currentUser
            // The current user's service list is replaced from the login result before the account
            // is looked up, so the new service can be found. If no account matches, the section
            // passed on is null.
            user.syncServices(loginResult.myServices)
            val section = user.findAccountByService(serviceId)?.let { Section(it) }
            onDone(user, section, navFrom)
        }

        private fun refreshLoginButton(
            usernameOrEmail: EditText,
            password: EditText,
            loginButton: IconButton,
            activity: ServiceLoginActivity
        ) {
            // Both fields must contain non-whitespace text; for example, a password of only spaces
            // keeps the button disabled.
            val enabled = !usernameOrEmail.text.isBlank() && !password.text.isBlank()
            loginButton.isEnabled = enabled
            loginButton.setTextColor(if (enabled) activity.enabledTextColor else activity.disabledTextColor)
        }

        private fun onLoginButtonClicked(
            passwordEditor: EditText,
            service: ConfigService,
            activity: ServiceLoginActivity,
            usernameOrEmailEditor: EditText,
            loginButton: View
        ) {
            val password = passwordEditor.text.toString()

            // Only "bluesky" checks the password format. A non-matching password opens a confirm
            // dialog: accepting signs in anyway, and cancel does nothing.
            if (service.id == "bluesky" && !APP_PASSWORD_PATTERN.matcher(password).matches()) {
                MaterialAlertDialogBuilder(activity).setTitle(R.string.bluesky_app_password_check_title)
                    .setMessage(R.string.bluesky_app_password_check_message)
                    .setPositiveButton(R.string.bluesky_app_password_check_accept) { _, _ ->
                        service.authenticate(activity, usernameOrEmailEditor.text.toString().trim(), password)
                    }
                    .setNegativeButton(R.string.cancel_button, null)
                    .show()
            } else {
                // The username is trimmed but the password is sent exactly as typed.
                service.authenticate(activity, usernameOrEmailEditor.text.toString().trim(), password)
            }
        }

        private fun onHelpClicked(activity: ServiceLoginActivity, view: View) {
            HelpshiftSupport.showHelpshiftFaqs(activity)
        }

        private fun ConfigService.authenticate(
            activity: ServiceLoginActivity,
            username: String,
            password: String
        ) {
            AndroidUtils.hideKeyboardInActivity(activity)
            // Shows the dialog tagged "authenticating", which both the success and error handlers
            // below dismiss.
            DialogHelper.showAuthenticatingDialog(activity)

            // Services can rename the username field; without a configured key, "username" is
            // used.
            val params = mapOf((authenticationUserNameKey ?: "username") to username)

            // Authenticate the user asynchronously.
            val endPoint = authenticationEndPoint
            // A configured endpoint takes priority; otherwise the request goes through xauthLogin,
            // identified by the service id.
            val loginObservable = if (endPoint != null) {
                // Use the specified endpoint.
                AppManager.instance().networkClient().apiService.loginWithEndpoint(endPoint, params, password)
            } else {
                AppManager.instance().networkClient().apiService.xauthLogin(params, password, id)
            }
            // The request runs on the io scheduler and the handlers run on the main thread, where
            // the dialog, toast and navigation need to happen.
            loginObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(object : Consumer<UserInfo> {
                    override fun accept(result: UserInfo) {
                        DialogHelper.dismissDialog(activity, "authenticating")
                        AndroidUtils.showShortToastRes(activity, R.string.native_sign_in_progress_login_succeeded)
                        // Success follows the same completion path as web and platform sign-in.
                        loginWithUserInfo(activity, result.get())
                        log.info("native login, service: %s", activity.serviceId)
                    }
                }).doOnError(object : Consumer<Throwable> {
                    override fun accept(it: Throwable) {
                        DialogHelper.dismissDialog(activity, "authenticating")
                        // Failure leaves the form in place, so the user can edit the fields and
                        // try again.
                        AndroidUtils.showShortToastRes(activity, R.string.native_sign_in_progress_login_failed)
                    }
                })
                .subscribe(DisposableObserver())
        }
    }
}

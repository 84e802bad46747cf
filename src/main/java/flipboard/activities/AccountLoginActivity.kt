/*
 * Runs the account sign-up and sign-in screen. A ViewFlipper moves between a buttons screen, an
 * email/password screen, a details screen and a check-your-email screen, and the chosen screen and
 * input step live in LoginState so they can be restored. Each path ends in onSuccess or onFailure:
 * the single-sign-on buttons, the email-and-password form, saved credentials and login links. New
 * accounts then pass through the details screen, and every finished path ends in completeLogin.
 * The companion object builds the launch Intent and turns the activity result into a LoginResult
 * for the caller.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.edit
import androidx.core.view.isVisible
import auth.LoginCallback
import auth.LoginHelper
import app.auth.SmartLockHelper
import com.flipboard.branch.BranchProvider
import com.google.android.material.textfield.TextInputLayout
import app.ads2.FirstLaunchUtil
import app.ads2.IntentLauncher
import app.ads2.SignInManager
import common.SignInTracker
import app.ads2.setTitleUpperCase
import dialog.AlertDialogBuilder
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.FLTextInputEditText
import flipboard.gui.IconButton
import flipboard.gui.InputValidator
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindView as bind
import flipboard.gui.bindColor
import flipboard.gui.bindInteger
import flipboard.gui.bindString
import flipboard.gui.section.SectionTextHelper
import flipboard.model.UserInfo
import flipboard.service.ConfigSettingStore
import flipboard.service.DialogUtils
import flipboard.service.FlipboardApp
import flipboard.toolbox.usage.UsageEvent
import flipboard.login.CompletedOnboarding
import flipboard.login.LoginResult
import flipboard.login.OnboardingController
import flipboard.login.SkippedOnboarding
import rx.DisposableObserver as ResultObserver
import rx.bindTo as bindToLifecycle
import app.util2.AndroidUtils
import users.UserManager

/**
 * Acts as the result listener for both SignInManager and LoginHelper. Sign-ins that report back
 * through this activity land in its onSuccess and onFailure overrides, while the email form uses
 * its own listener object in submitCredentials.
 */
class AccountLoginActivity : AccountLoginBaseActivity(), SignInManager.SignInResultListener, LoginCallback {

    /**
     * Bound to the same view id as viewFlipper, so the slide-in and slide-out animations move the
     * whole flipper.
     */
    private val contentLayout: View by bind(R.id.account_login_viewflipper)
    private val viewFlipper: ViewFlipper by bind(R.id.account_login_viewflipper)

    // Buttons screen views
    private val skipButton: View by bind(R.id.account_login_buttons_skip)
    private val buttonsHeaderTextView: TextView by bind(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView: TextView by bind(R.id.account_login_buttons_subheader)
    private val emailButton: IconButton by bind(R.id.account_login_email_button)
    private val googleSsoButton: View by bind(R.id.account_login_google_button)
    private val facebookSsoButton: View by bind(R.id.account_login_facebook_button)
    private val twitterSsoButton: View by bind(R.id.account_login_twitter_button)
    private val samsungSsoButton: View by bind(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView: TextView by bind(R.id.account_login_tos_and_privacy_policy)
    private val emailButtonLoginLink: TextView by bind(R.id.account_login_email_button_login_link)

    // Email screen views
    private val emailHeaderTextView: TextView by bind(R.id.account_login_email_header)
    private val emailSubheaderTextView: TextView by bind(R.id.account_login_email_subheader)
    private val usernameOrEmailInputLayout: TextInputLayout by bind(R.id.account_login_username_or_email_input_layout)
    private val usernameOrEmailEditText: EditText by bind(R.id.account_login_username_or_email)

    // Details screen views
    private val avatarImageView: ImageView by bind(R.id.account_login_avatar)
    private val fullNameEditText: FLTextInputEditText by bind(R.id.account_login_full_name)
    private val fullNameTextLayout: TextInputLayout by bind(R.id.account_login_full_name_layout)
    private val usernameTextLayout: UsernameTextInput by bind(R.id.account_login_username_input_layout)
    private val usernameEditText: FLTextInputEditText by bind(R.id.account_login_username)
    private val userBioTextLayout: TextInputLayout by bind(R.id.account_login_user_bio_input_layout)
    private val userBioEditText: FLTextInputEditText by bind(R.id.account_login_user_bio)

    // Shared views between email and password screens
    private val passwordInputLayout: TextInputLayout by bind(R.id.account_login_password_input_layout)
    private val passwordEditText: EditText by bind(R.id.account_login_password)
    private val helpLinkTextView: TextView by bind(R.id.account_login_help_link)
    /**
     * Internal rather than private, so it can be reached from outside this class. It also serves
     * as the loading indicator during identifier checks and credential submission.
     */
    internal val emailNextButton: IconButton by bind(R.id.account_login_email_next_button)
    private val detailsNextButton: IconButton by bind(R.id.account_login_details_next_button)

    private val userFullNameMaxLength: Int by bindInteger(R.integer.user_full_name_max_length)
    private val userBioMaxLength: Int by bindInteger(R.integer.user_bio_max_length)
    private val activeButtonColor: Int by bindColor(R.color.white)
    private val inactiveButtonColor: Int by bindColor(R.color.white_30)
    private val requiredMessage: String by bindString(R.string.fl_account_reason_required)
    private val invalidMessage: String by bindString(R.string.fl_account_reason_invalid)
    private val invalidEmailMessage: String by bindString(R.string.fl_account_reason_invalid_email)
    /**
     * Built on first use from the configured passwordMinLength, so it reflects the settings at the
     * time the first short password is typed.
     */
    private val passwordMinLengthMessage: String by lazy {
        getString(
            R.string.password_minimum_length_info_format,
            ConfigSettingStore.getSettings().passwordMinLength
        )
    }
    private val tooLongMessage: String by bindString(R.string.fl_account_reason_too_long)
    private val signingInText: String by bindString(R.string.signing_in)
    private val creatingAccountText: String by bindString(R.string.fl_account_progress_create)

    /**
     * Created in onCreate. Every SSO click and onActivityResult goes through it, so it must exist
     * before any of those can run.
     */
    private lateinit var loginHelper: LoginHelper
    private lateinit var avatarChooserComponent: AvatarPicker

    /**
     * Read from the launch Intent in onCreate. It picks which identifier step is used, which
     * headers are shown, whether the Twitter button appears and how email-check results are read.
     */
    private var isLoginOnly: Boolean = false
    private var inFirstLaunch: Boolean = false
    private var navFrom: String = "unknown"

    // Input step the email screen starts with
    private var currentInputStep: InputStep = InputStep.INPUT_EMAIL

    /**
     * Lazy and evaluated once. It must not be read before onCreate has set inFirstLaunch, and the
     * first read in onCreate comes after that assignment. After that, every usage event in this
     * screen uses the same category.
     */
    private val firstLaunchCategory: UsageEvent.EventCategory by lazy {
        if (inFirstLaunch && loginState.isBranchEnabled()) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    /**
     * Provides the LoginState that createViewModel hands to the base class. All reads of screen,
     * input step, typed email and signed-in state go through it.
     */
    private val loginState by lazy(LoginViewModelProvider(this))

    //region Input validation
    private val requiredValidator by lazy { InputValidator(requiredMessage) { it.isNotBlank() } }
    /**
     * Decides in checkAccountIdentifier whether the typed text goes to checkEmail or to
     * checkUsername.
     */
    private val emailValidator by lazy { InputValidator(invalidEmailMessage) { Patterns.EMAIL_ADDRESS.matcher(it).matches() } }
    /**
     * Attached to the full-name field, so a full name containing '@' fails with invalidMessage.
     */
    private val usernameValidator by lazy { InputValidator(invalidMessage) { !it.contains('@') } }
    //endregion

    class LoginState(private val branchProvider: BranchProvider) : PickerViewModelBase() {
        /**
         * Set to true on any successful sign-in, and at start-up when first launch is already
         * complete. While it is true, onDestroy skips its exit event.
         */
        private var signedIn = false
        /**
         * Passed to both sign-in calls in submitCredentials. The shown code only ever clears it,
         * in resetEmailInput.
         */
        private var pendingCredential: String? = null
        private var initialized = false
        private var currentScreen: LoginStep = LoginStep.BUTTONS
        private var currentInputType: InputStep = InputStep.INPUT_EMAIL
        private var typedEmail: String = ""

        fun getScreen() = currentScreen
        fun getTypedEmail() = typedEmail
        fun getInputStep() = currentInputType
        fun isSignedIn() = signedIn
        fun getPendingCredential() = pendingCredential
        fun isBranchEnabled() = branchProvider.isOpenedViaBranch()

        /**
         * Runs the block only the first time it is called on this instance. A LoginState that
         * already holds an input step from an earlier onCreate keeps it instead of being reset.
         */
        fun initializeOnce(initialization: LoginState.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }

        fun setScreen(screen: LoginStep) {
            currentScreen = screen
        }

        fun setTypedEmail(email: String) {
            typedEmail = email
        }

        fun setInputStep(step: InputStep) {
            currentInputType = step
        }

        fun setSignedIn(signedIn: Boolean) {
            this.signedIn = signedIn
        }

        fun setPendingCredential(credential: String?) {
            pendingCredential = credential
        }
    }

    /**
     * Hands the base class the same lazily created LoginState that the rest of the activity reads.
     */
    override fun createViewModel(): LoginState = loginState

    override fun getScreenName(): String = "account_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing 0, 0 suppresses the window transition, so the only visible motion is the slide
        // posted to animateContentIn.
        overridePendingTransition(0, 0)
        setContentView(R.layout.account_login_full_screen)

        // Each key read here is written by the companion's launch methods. When a key is missing,
        // the defaults apply: false for the flags and "unknown" for navFrom.
        isLoginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        // When the skip button is not asked for, it is hidden and never gets a click listener.
        val showSkipButton = intent.getBooleanExtra("extra_show_skip_button", false)
        if (showSkipButton) {
            skipButton.setOnClickListener(this::onSkipClicked)
        } else {
            skipButton.visibility = View.GONE
        }
        SectionTextHelper.setTermsText(tosAndPrivacyTextView, navFrom)
        // Each SSO button is shown only when LoginHelper reports that method as enabled. The
        // numeric arguments are passed through unchanged.
        loginHelper = LoginHelper(this, this).also {
            googleSsoButton.isVisible = it.isGoogleEnabled(131)
            facebookSsoButton.isVisible = it.isFacebookEnabled()
            // Twitter is offered for sign-in only, never for sign-up.
            twitterSsoButton.isVisible = isLoginOnly && it.isTwitterEnabled()
            samsungSsoButton.isVisible = it.isSamsungEnabled(133, 134)
        }

        // A value of -1 means no briefing action was passed. Any value other than 1 or 2 falls
        // through to the plain login or sign-up text.
        val actionType = intent.getIntExtra("briefing_action_type", -1)
        val topicName = intent.getStringExtra("briefing_topic_name")
        // Example: action 1 with topic "Tech" formats read_more_from with "Tech"; action 1 with no
        // topic shows get_more_topics; action 2 shows collect_and_share_stories whatever the topic
        // is.
        buttonsHeaderTextView.text = when (actionType) {
            1 -> if (topicName != null) {
                StringFormatter.format(getString(R.string.read_more_from), topicName)
            } else {
                getString(R.string.get_more_topics)
            }
            2 -> getString(R.string.collect_and_share_stories)
            else -> getString(if (isLoginOnly) R.string.account_login_header else R.string.onboarding_account_sign_up_title)
        }
        // For actions 1 and 2 the subheader depends only on whether a topic name exists. So action
        // 2 with a topic still shows the formatted read_more_from_explanation.
        buttonsSubheaderTextView.text = if (actionType != 1 && actionType != 2) {
            if (isLoginOnly) {
                getString(R.string.account_login_subheader)
            } else {
                getString(R.string.account_signup_subheader)
            }
        } else if (topicName != null) {
            StringFormatter.format(getString(R.string.read_more_from_explanation), topicName)
        } else {
            getString(R.string.get_more_topics_explanation)
        }

        // Email next button is initially disabled
        emailNextButton.isEnabled = false

        // Registered before emailSubmitWatcher. TextView calls its watchers in the order they were
        // added, so the error set here is already in place when the enable check reads it.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val trimmedEmail = editable.toString().trim()
                if (loginState.getTypedEmail() != trimmedEmail) {
                    loginState.setTypedEmail(trimmedEmail)
                    showInputStep(currentInputStep)
                }
                // Text passes if it matches either an email address or the username pattern. Blank
                // text shows requiredMessage, and text matching neither shows invalidEmailMessage.
                usernameOrEmailInputLayout.error = when {
                    trimmedEmail.isBlank() -> requiredMessage
                    !Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches() && !UsernameEditText.USERNAME_PATTERN.matcher(trimmedEmail).matches() -> invalidEmailMessage
                    else -> null
                }
            }
        })

        // Enables Next only when no error is shown. On the identifier step only the identifier
        // error counts; on a password step the password error must also be clear.
        val emailSubmitWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                // True while the form is still on the identifier step (INPUT_EMAIL or
                // INPUT_EMAIL_LOGIN_ONLY) rather than on a password step.
                val shouldValidateApiKey = loginState.getInputStep() == currentInputStep
                val nextEnabled = if (shouldValidateApiKey) {
                    usernameOrEmailInputLayout.error == null
                } else {
                    usernameOrEmailInputLayout.error == null &&
                            passwordInputLayout.error == null
                }
                emailNextButton.isEnabled = nextEnabled
                emailNextButton.setTextColor(if (nextEnabled) activeButtonColor else inactiveButtonColor)
            }
        }
        // Shared by both fields, so an edit to either one re-evaluates the Next button.
        usernameOrEmailEditText.addTextChangedListener(emailSubmitWatcher)

        // Blank passwords always fail. The minimum length is enforced only on steps whose
        // enforcePasswordCharacterLimit is true. For example, if the configured minimum were 8,
        // the password "abc" would show passwordMinLengthMessage on such a step.
        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val password = editable.toString()
                val newError = when {
                    password.isBlank() -> requiredMessage
                    loginState.getInputStep().enforcePasswordCharacterLimit &&
                            password.length < ConfigSettingStore.getSettings().passwordMinLength -> passwordMinLengthMessage
                    else -> null
                }
                passwordInputLayout.error = newError
            }
        })
        // Added after the password error watcher, so the enable check sees the error this edit has
        // just produced.
        passwordEditText.addTextChangedListener(emailSubmitWatcher)

        // Stays disabled until checkNextEnabled finds every details field valid.
        detailsNextButton.isEnabled = false
        val detailsTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                checkNextEnabled()
            }
        }
        fullNameEditText.addTextChangedListener(detailsTextWatcher)
        // Runs after requiredValidator and usernameValidator, in the order the validators are
        // added below.
        val fullNameLengthValidator = InputValidator(tooLongMessage) { it.length <= userFullNameMaxLength }
        fullNameEditText.addValidator(requiredValidator)
        fullNameEditText.addValidator(usernameValidator)
        fullNameEditText.addValidator(fullNameLengthValidator)

        // Validates only when the field loses focus, so errors are not shown while the user is
        // still typing a name.
        fullNameEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                fullNameEditText.validate(fullNameTextLayout)
            }
        }
        // An empty username is accepted here, so it can still count as valid in checkNextEnabled.
        usernameTextLayout.allowEmptyInput = true
        // Username checks that report back outside a text edit still re-run the details Next
        // check.
        usernameTextLayout.onStateChanged = {
            checkNextEnabled()
        }

        usernameEditText.addTextChangedListener(detailsTextWatcher)
        emailButton.setOnClickListener(this::onEmailLoginClicked)
        userBioEditText.addTextChangedListener(detailsTextWatcher)
        val userBioHint = getString(R.string.onboarding_profile_creation_bio_hint)
        val label = getString(R.string.account_setup_bio_field_title)
        userBioEditText.setHints(userBioTextLayout, label, userBioHint)
        // The bio has no required validator, so an empty bio passes; only its length is checked.
        val userBioLengthValidator = InputValidator(tooLongMessage) { it.length <= userBioMaxLength }
        userBioEditText.addValidator(userBioLengthValidator)

        // Setup avatar chooser
        avatarChooserComponent = AvatarPicker(this, avatarImageView) {
            focusFirstEmptyField()
        }

        // When first launch is already complete, the sign-in state is set and the details screen
        // is shown at once. Only otherwise is the entry event sent.
        if (OnboardingController.isFirstLaunchComplete()) {
            loginState.setSignedIn(true)
            showDetailsScreen()
        } else {
            FirstLaunchUtil.submitEnterEvent(inFirstLaunch, loginState.getScreen().usageName, navFrom, firstLaunchCategory)
        }

        // Must run before initializeOnce and showInputStep, since both compare against or store
        // this identifier step.
        currentInputStep = if (isLoginOnly) InputStep.INPUT_EMAIL_LOGIN_ONLY else InputStep.INPUT_EMAIL
        // Only a fresh LoginState takes the identifier step. A restored one keeps the step it had,
        // which showInputStep then displays.
        loginState.initializeOnce {
            this.setInputStep(currentInputStep)
        }
        // Restores whichever screen LoginState holds. This can be the details screen chosen a few
        // lines above.
        showScreen(loginState.getScreen())
        showInputStep(loginState.getInputStep())

        emailButtonLoginLink.setOnClickListener { onLoginLinkClicked() }
        googleSsoButton.setOnClickListener(this::onGoogleClicked)
        facebookSsoButton.setOnClickListener(this::onFacebookClicked)
        twitterSsoButton.setOnClickListener(this::onTwitterClicked)
        samsungSsoButton.setOnClickListener(this::onSamsungClicked)
        helpLinkTextView.setOnClickListener { onHelpLinkClicked() }
        emailNextButton.setOnClickListener(this::onEmailNextClicked)
        detailsNextButton.setOnClickListener(this::onDetailsNextClicked)
        usernameOrEmailEditText.setOnEditorActionListener(this::onEmailEditorAction)
        passwordEditText.setOnEditorActionListener(this::onPasswordEditorAction)

        // Animate only after layout, since the height is needed for the animation
        contentLayout.post { animateContentIn() }

        // Check if launched from login link deep link
        val email = intent.getStringExtra("login_link_email")
        val token = intent.getStringExtra("login_link_token")
        // Both values must be non-empty to try the login link. The result comes back to this
        // activity's onSuccess or onFailure, which dismiss the progress dialog.
        if (email?.isNotEmpty() == true && token?.isNotEmpty() == true) {
            showProgressOf(true)
            SignInManager.signInWithMagicLink(email, token, this)
        } else if (navFrom == "login_link") {
            AndroidUtils.showShortToastRes(this, R.string.login_link_error)
        }
    }

    /**
     * The && chain stops at the first invalid field, so validate is not called on the fields after
     * it. The username layout's hasValidInput is checked last.
     */
    private fun checkNextEnabled() {
        val nextEnabled = fullNameEditText.validate(fullNameTextLayout) &&
                usernameEditText.validate() &&
                userBioEditText.validate(userBioTextLayout) &&
                usernameTextLayout.hasValidInput
        detailsNextButton.isEnabled = nextEnabled
        detailsNextButton.setTextColor(if (nextEnabled) activeButtonColor else inactiveButtonColor)
    }

    private fun onDetailsNextClicked(v: View?) {
        submitAccountDetails()
    }

    /**
     * Accepts the IME Next action or an Enter key, but only while the identifier has no error.
     * onEmailNextClicked then decides between checking the identifier and submitting.
     */
    private fun onEmailEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val handled = (actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) &&
                usernameOrEmailInputLayout.error == null
        if (handled) {
            onEmailNextClicked(v)
        }
        return handled
    }

    private fun onPasswordEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Accepts the IME Done action or Enter only when both the password and the identifier are
        // free of errors. submitCredentials runs its own guards after that.
        val handled = (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) &&
                passwordInputLayout.error == null &&
                usernameOrEmailInputLayout.error == null
        if (handled) {
            submitCredentials()
        }
        return handled
    }

    /**
     * Posted from onCreate so that height is measured. The content starts one full height below
     * its place and slides up over 300 ms.
     */
    private fun animateContentIn() {
        contentLayout.translationY = contentLayout.height.toFloat()
        contentLayout.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300L)
    }

    private fun onEmailLoginClicked(v: View?) = startEmailFlow()

    private fun onLoginLinkClicked() = sendLoginLink()

    /**
     * Each SSO click hands the method and the current flags to LoginHelper. The outcome arrives
     * later through the LoginCallback overrides below.
     */
    private fun onGoogleClicked(v: View?) {
        loginHelper.login(SignInManager.SignInMethod.google, inFirstLaunch, isLoginOnly, navFrom)
    }

    /**
     * Marks first launch done only when this is the first launch. The result is RESULT_OK with no
     * data, so the caller reads loggedIntoExistingAccount as false.
     */
    private fun onSkipClicked(v: View?) {
        if (inFirstLaunch) {
            OnboardingController.markFirstLaunchDone()
        }
        setResult(RESULT_OK)
        finish()
    }

    private fun onSamsungClicked(v: View?) {
        loginHelper.login(SignInManager.SignInMethod.samsung, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onFacebookClicked(v: View?) {
        loginHelper.login(SignInManager.SignInMethod.facebook, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onTwitterClicked(v: View?) {
        loginHelper.login(SignInManager.SignInMethod.twitter, inFirstLaunch, isLoginOnly, navFrom)
    }

    /**
     * On the identifier step the typed value is checked against the server; on either password
     * step the credentials are submitted.
     */
    private fun onEmailNextClicked(v: View?) {
        if (loginState.getInputStep() == currentInputStep) {
            checkAccountIdentifier()
        } else {
            submitCredentials()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Records the exit only for a sign-in that never succeeded, with success reported as 0.
        if (!loginState.isSignedIn()) {
            FirstLaunchUtil.submitExitEvent(inFirstLaunch, firstLaunchCategory, loginState.getScreen().usageName, navFrom, null, false, null, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every activity result to LoginHelper, so SSO flows can finish their work.
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Resets to the identifier step before anything else, so a credential lookup that fails lands
     * on a clean email form.
     */
    private fun startEmailFlow() {
        currentInputStep = if (isLoginOnly) InputStep.INPUT_EMAIL_LOGIN_ONLY else InputStep.INPUT_EMAIL
        loginState.setInputStep(currentInputStep)
        showInputStep(loginState.getInputStep())
        FirstLaunchUtil.submitTapEvent(inFirstLaunch, firstLaunchCategory, navFrom, SignInManager.SignInMethod.flipboard)

        // A retrieved credential signs in straight away with this activity as the listener. A
        // failure falls back to the empty email form.
        val loginResultListener = object : SmartLockHelper.CredentialResultListener {
            override fun onCredentialRetrieved(userCredential: SignInManager.Credentials) {
                showProgressOf(true)
                SignInManager.signInWithCredentials(userCredential, true, this@AccountLoginActivity)
            }

            override fun onCredentialFailed() {
                resetEmailInput()
            }
        }

        // Goes straight to the email form when isBoxerBuild is true or when retrieveCredentials
        // returns false. Otherwise the listener above decides what happens.
        if (FlipboardApp.isBoxerBuild || !loginHelper.retrieveCredentials(true, loginResultListener)) {
            resetEmailInput()
        }
    }

    private fun checkAccountIdentifier() {
        // Returns early, after tracking a no_network display error, whenever
        // FirstLaunchUtil.checkNetworkAvailable returns true.
        if (FirstLaunchUtil.checkNetworkAvailable(this)) {
            SignInManager.trackDisplayError("no_network", SignInManager.SignInMethod.flipboard, isLoginOnly)
            return
        }
        // Shows loading with no text. Both request chains hide it again in doFinally.
        emailNextButton.showLoading(null)
        val usernameOrEmail = usernameOrEmailEditText.text.toString()

        // Text shaped like an email goes to checkEmail; any other text is treated as a username
        // and goes to checkUsername.
        if (emailValidator.isValid(usernameOrEmail)) {
            FlipboardApp.instance.accountService.apiService.checkEmail(usernameOrEmail)
                    .subscribeOnIoThread()
                    // Ignore if user modified email input
                    .filter { usernameOrEmailEditText.text.toString() == usernameOrEmail }
                    .observeOnMainThread()
                    .doOnNext { checkEmailResponse ->
                        if (isLoginOnly || !checkEmailResponse.valid) {
                            // This branch runs in login-only mode, or when the response is not
                            // valid. An errorcode of 3109 moves to the login password step; any
                            // other code marks the input as invalid.
                            if (checkEmailResponse.errorcode == 3109) {
                                showInputStep(InputStep.INPUT_PASSWORD_LOGIN)
                            } else {
                                usernameOrEmailInputLayout.error = invalidEmailMessage
                            }
                        } else {
                            // Reached only in sign-up mode with a valid response, and leads to the
                            // password step for creating an account.
                            showInputStep(InputStep.INPUT_PASSWORD_SIGNUP)
                        }
                    }
                    .doFinally {
                        stopEmailCheckLoading()
                    }
                    .subscribe(ResultObserver())
        } else {
            // The same filter drops a stale response when the text was edited during the request.
            FlipboardApp.instance.accountService.apiService.checkUsername(usernameOrEmail)
                    .subscribeOnIoThread()
                    .filter { usernameOrEmailEditText.text.toString() == usernameOrEmail }
                    .observeOnMainThread()
                    .doOnNext { checkUsernameResponse ->
                        if (checkUsernameResponse.available) {
                            // An available username has no account behind it, so it is shown as an
                            // invalid identifier. A taken one moves to the login password step.
                            usernameOrEmailInputLayout.error = invalidEmailMessage
                        } else {
                            showInputStep(InputStep.INPUT_PASSWORD_LOGIN)
                        }
                    }
                    .doFinally {
                        // doFinally also runs when the filter drops the response, so the loading
                        // state is cleared in every case.
                        stopUsernameCheckLoading()
                    }
                    .subscribe(ResultObserver())
        }
    }

    /**
     * Reached from the Next button and from the password field's Done or Enter. Whether this is a
     * login or a sign-up is decided by the current input step.
     */
    private fun submitCredentials() {
        // Only INPUT_PASSWORD_LOGIN counts as a login. Every other step that reaches this point
        // creates an account.
        val isLogin = loginState.getInputStep() == InputStep.INPUT_PASSWORD_LOGIN
        if (FirstLaunchUtil.checkNetworkAvailable(this)) {
            SignInManager.trackDisplayError("no_network", SignInManager.SignInMethod.flipboard, isLogin)
            return
        }

        // Guards against a second submission while emailNextButton is not clickable.
        if (emailNextButton.isClickable == false) {
            // This method can be reached by clicking the next button or pressing the enter key from the email or password EditText
            return
        }

        // The loading text matches the action, for example signingInText for a login.
        emailNextButton.showLoading(if (isLogin) signingInText else creatingAccountText)
        val usernameOrEmail = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        val listener = object : SignInManager.SignInResultListener {
            override fun onFailure(message: String?, credentials: SignInManager.Credentials?) {
                emailNextButton.hideLoading()
                showErrorDialog(isLogin, message)
            }

            // Records both the email-input exit event and the first-launch exit event before
            // LoginHelper takes over. PendingAccountAction receives existingUser and this
            // activity.
            override fun onSuccess(method: SignInManager.SignInMethod, existingUser: Boolean, credentials: SignInManager.Credentials?) {
                loginState.setSignedIn(true)
                UsageEvent.create(UsageEvent.EventAction.exit, firstLaunchCategory)
                    .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
                FirstLaunchUtil.submitExitEvent(inFirstLaunch, firstLaunchCategory, loginState.getScreen().usageName, navFrom, method, existingUser, credentials, 1)

                // The sign-in tracker is called here only for account creation.
                if (!isLogin) {
                    SignInTracker.trackSignIn(existingUser)
                }
                loginHelper.handleLoginResult(credentials, PendingAccountAction(existingUser, this@AccountLoginActivity))
            }
        }
        // A login uses signIn; a sign-up uses signInWithPassword with a null third argument. Both
        // pass along any pending credential.
        if (isLogin) {
            SignInManager.signIn(usernameOrEmail, password, loginState.getPendingCredential(), true, listener)
        } else {
            SignInManager.signInWithPassword(usernameOrEmail, password, null,
                    loginState.getPendingCredential(), listener)
        }
    }

    private fun stopUsernameCheckLoading() = emailNextButton.hideLoading()

    private fun stopEmailCheckLoading() = emailNextButton.hideLoading()

    private fun onHelpLinkClicked() = IntentLauncher.openUrl(this, null, FlipboardApp.instance.getAccountHelpUrl(ConfigSettingStore.getSettings().accountHelpURLString), navFrom)

    /**
     * Common end of every successful path. It sets the result before calling finish, and finish
     * only starts the exit animation, so the lines after it still run.
     */
    private fun completeLogin(loggedIntoExistingAccount: Boolean) {
        AndroidUtils.hideSoftKeyboard(contentContainer)
        setResult(RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExistingAccount))
        // An existing account skips onboarding; a newly created one counts as having completed it.
        val result = if (loggedIntoExistingAccount) SkippedOnboarding() else CompletedOnboarding()
        OnboardingController.handleLoginResult(result)

        val uid = FlipboardApp.instance.currentUser.uid
        // Switches to the uid that is current at this point, which the sign-in has just set.
        UserManager.switchUser(uid, true)
        finish()
        // Optional follow-ups are chosen by launch extras. Briefing and login-link launches set
        // extra_launch_main_activity_after_login.
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            SignInManager.trackActivation(navFrom)
        }
        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            // NEW_TASK plus CLEAR_TASK starts LaunchActivity in a fresh task, replacing the
            // existing task.
            val launchIntent = LaunchActivity.createIntent(this, "firstlaunch").apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(launchIntent)
        }
    }

    /** Ends the login once the account is set up, as after a sign-in to an existing account. */
    internal fun finishLoginFromCallback(loggedIntoExistingAccount: Boolean) = completeLogin(loggedIntoExistingAccount)

    /**
     * Exposes the first-launch flag to other code in the module.
     */
    internal fun isFirstLaunch(): Boolean = inFirstLaunch

    /**
     * Picks the first blank field among full name and username. If neither is blank, the bio field
     * is used.
     */
    private fun focusFirstEmptyField() {
        val next = when {
            fullNameEditText.text.isNullOrBlank() -> fullNameEditText
            usernameEditText.text.isNullOrBlank() -> usernameEditText
            else -> userBioEditText
        }
        // Clearing focus first, so the field that was focused goes through a focus change before
        // focus is requested again.
        next.clearFocus()
        next.requestFocus()
    }

    /**
     * Only fullName is trimmed; username and bio are sent exactly as typed.
     */
    private fun submitAccountDetails() {
        val fullName = fullNameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl
        val username = usernameEditText.text.toString()
        val userBio = userBioEditText.text.toString()

        // Observed on the main thread because both outcomes update the UI and then finish the
        // activity.
        FlipboardApp.instance.createAccount(fullName, avatarUrl, userBio, username)
                .observeOnMainThread()
                .bindToLifecycle(this)
                .subscribe(object : ResultObserver<UserInfo>() {
                    override fun onComplete() {
                        UsageEvent.create(UsageEvent.EventAction.exit, firstLaunchCategory)
                            .set(UsageEvent.CommonEventData.type, LoginStep.DETAILS_INPUT.usageName)
                            .set(UsageEvent.CommonEventData.success, 1)
                            .submit()

                        // Clears the pending-details flag that onSuccess set when the new account
                        // was created.
                        FlipboardApp.instance.prefs.edit {
                            putBoolean("pref_pending_account_details", false)
                        }
                        completeLogin(false)
                    }

                    // On error the pending-details flag stays true and no success event is sent,
                    // but the login still completes.
                    override fun onError(e: Throwable) {
                        // Finish even when saving the details fails
                        completeLogin(false)
                    }
                })
    }

    /**
     * Stores the step first, so watchers triggered by setText below read the new step.
     */
    private fun showInputStep(step: InputStep) {
        loginState.setInputStep(step)
        emailHeaderTextView.setText(step.headerTextResId)
        emailSubheaderTextView.setText(step.subheaderTextResId)
        emailNextButton.setText(step.buttonTextResId)

        // Clearing the password makes its watcher set requiredMessage and disable Next. The error
        // is cleared on the next line, but Next stays off until a password is typed.
        passwordEditText.setText(null)
        // Removes the required error that the setText above just produced, so a fresh step does
        // not open with an error.
        passwordInputLayout.error = null

        // The identifier step hides both the password field and the login-link option. Password
        // steps show the field and move focus to it.
        when {
            step == currentInputStep -> {
                passwordInputLayout.visibility = View.GONE
                emailButtonLoginLink.visibility = View.GONE
            }

            else -> when (step) {
                // Only the login password step offers the login-link option.
                InputStep.INPUT_PASSWORD_LOGIN -> {
                    passwordInputLayout.visibility = View.VISIBLE
                    emailButtonLoginLink.visibility = View.VISIBLE
                    passwordEditText.requestFocus()
                }
                else -> {
                    // Covers the sign-up password step and any other step: the password field is
                    // shown but the login-link option stays hidden.
                    passwordInputLayout.visibility = View.VISIBLE
                    emailButtonLoginLink.visibility = View.GONE
                    passwordEditText.requestFocus()
                }
            }
        }
        // The help link is shown on the login password step only.
        helpLinkTextView.isVisible = step == InputStep.INPUT_PASSWORD_LOGIN
    }

    /**
     * Records the screen before flipping, so onBackPressed and the usage events read the screen
     * now on display.
     */
    private fun showScreen(step: LoginStep) {
        loginState.setScreen(step)
        // The flipper's child order must match each LoginStep's index.
        viewFlipper.displayedChild = step.index
    }

    /**
     * Sets forward slide animations before flipping, then records an enter event for the details
     * step.
     */
    internal fun showDetailsScreen() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        val step = LoginStep.DETAILS_INPUT
        showScreen(step)
        UsageEvent.create(UsageEvent.EventAction.enter, firstLaunchCategory)
            .set(UsageEvent.CommonEventData.type, step.usageName)
            .submit()
        focusFirstEmptyField()
    }

    /**
     * Clears the pending credential along with all typed input and errors.
     */
    private fun resetEmailInput() {
        loginState.setPendingCredential(null)
        // Clearing the text fires the watchers, which set required errors. The error resets below
        // remove them again.
        usernameOrEmailEditText.setText(null)
        passwordEditText.setText(null)
        fullNameEditText.setText(null)
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null

        // Switches screens and sends the enter event only when the email screen is not already
        // showing. The event method is unknown on first launch and otherwise comes from
        // FirstLaunchUtil.getSignUpMethod().
        if (loginState.getScreen() != LoginStep.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            showScreen(LoginStep.EMAIL_INPUT)
            UsageEvent.create(UsageEvent.EventAction.enter, firstLaunchCategory)
                .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchUtil.getSignUpMethod())
                .submit()
        }
        // Blank input just takes focus; any remaining text is sent to the server check.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkAccountIdentifier()
        }
    }

    /**
     * loginOnly here picks the dialog style, not the mode of the screen. The SSO and login-link
     * paths always pass true.
     */
    private fun showErrorDialog(loginOnly: Boolean, message: String?) {
        // A null or blank server message is replaced by please_try_again_later.
        val localizedMessage = if (message.isNullOrBlank()) {
            getString(R.string.please_try_again_later)
        } else {
            message
        }
        // Login errors get an OK button and a help button that opens the account help URL. The
        // dialog is posted to contentContainer and shown through showAlertDialogSafely.
        if (loginOnly) {
            AlertDialogBuilder(this).apply {
                setTitleUpperCase(getString(R.string.generic_login_err_title))
                setPositiveButton(R.string.ok_button, null)
                setNegativeButton(R.string.help_button) { _, _ ->
                    IntentLauncher.openUrl(this@AccountLoginActivity, null, FlipboardApp.instance.getAccountHelpUrl(ConfigSettingStore.getSettings().accountHelpURLString), navFrom)
                }
                setMessage(localizedMessage)
            }.also { dialog ->
                contentContainer.post { showAlertDialogSafely(dialog) }
            }
        } else {
            // Sign-up errors use the create-account-failed title instead.
            DialogUtils.showErrorDialog(this, getString(R.string.createaccount_failed_title), localizedMessage, false)
        }
    }

    /**
     * Used by the SSO, saved-credential and login-link sign-ins. It dismisses their progress
     * dialog and always shows the login-style error.
     */
    override fun onFailure(message: String?, credentials: SignInManager.Credentials?) {
        dismissProgressDialog()
        showErrorDialog(true, message)
    }

    /**
     * Marks the user as signed in and records the exit before branching, whatever kind of account
     * it was.
     */
    override fun onSuccess(method: SignInManager.SignInMethod, existingUser: Boolean, credentials: SignInManager.Credentials?) {
        loginState.setSignedIn(true)
        FirstLaunchUtil.submitExitEvent(inFirstLaunch, firstLaunchCategory, loginState.getScreen().usageName, navFrom, method, existingUser, credentials, 1)
        SignInTracker.trackSignIn(existingUser)
        dismissProgressDialog()
        // An existing user finishes at once. A new account goes on to the details screen.
        if (existingUser) {
            completeLogin(true)
        } else {
            // Pre-fills the full name from the account's name; a null name leaves the field empty.
            fullNameEditText.setText(FlipboardApp.instance.currentUser.getAccount("flipboard")?.name)
            if (inFirstLaunch) {
                OnboardingController.markFirstLaunchDone()
            }
            // Marks the details as pending until submitAccountDetails completes and sets the flag
            // back to false.
            FlipboardApp.instance.prefs.edit {
                putBoolean("pref_pending_account_details", true)
            }
            showDetailsScreen()
        }
    }

    /**
     * Cancellation is only tracked. No dialog is shown and the screen does not change.
     */
    override fun onLoginCancelled(signInMethod: SignInManager.SignInMethod) {
        SignInManager.trackDisplayError("user_cancelled", signInMethod, isLoginOnly)
    }

    /**
     * A token from an SSO provider is exchanged through SignInManager, which reports back to
     * onSuccess or onFailure.
     */
    override fun onServiceTokenReceived(serviceId: String, token: String, accessTokenSecret: String?, expirationDateString: String?) {
        showProgressOf(true)
        SignInManager.signInWithService(serviceId, token, accessTokenSecret, expirationDateString, isLoginOnly, this)
    }

    /**
     * Tracks the provider's error code, then reuses onFailure for the dialog and progress
     * handling.
     */
    override fun onServiceLoginFailed(serviceId: String, errorMessage: String?, errorCode: String?) {
        SignInManager.trackDisplayError(errorCode, SignInManager.serviceToSignInMethod(serviceId), isLoginOnly)
        onFailure(errorMessage, null)
    }

    /**
     * Every finish, including those from completeLogin and onSkipClicked, first slides the content
     * down by its height over 300 ms. The real finish happens only when the animation ends.
     */
    override fun finish() {
        contentLayout.animate()
            .translationY(contentLayout.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Inside the anonymous listener, super refers to AnimatorListenerAdapter, so
                    // the activity's own finish is reached through this helper.
                    finishActivityAfterAnimation()
                }
            })
    }

    private fun sendLoginLink() {
        // Made unclickable so the link cannot be requested again while a request is running. The
        // callback makes it clickable again whatever the outcome.
        emailButtonLoginLink.isClickable = false
        emailNextButton.showLoading(signingInText)
        AndroidUtils.hideSoftKeyboard(contentContainer)
        val email = usernameOrEmailEditText.text.toString().trim()
        // Sends the trimmed identifier text as the email for the login link.
        SignInManager.requestMagicLink2(email) { errorMessage: String? ->
            emailButtonLoginLink.isClickable = true
            emailNextButton.hideLoading()
            // A null error means the link was sent, and the check-your-email screen is shown; any
            // message opens the login error dialog.
            if (errorMessage == null) {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
                showScreen(LoginStep.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showErrorDialog(true, errorMessage)
            }
        }
    }

    /**
     * Calls the framework finish, skipping the animated override above.
     */
    private fun finishActivityAfterAnimation() {
        super.finish()
    }

    /**
     * Non-cancelable, so the user cannot dismiss it. It stays until onSuccess or onFailure calls
     * dismissProgressDialog.
     */
    private fun showProgressOf(isSignIn: Boolean) {
        createProgressBuilder()
            .setMessageRes(if (isSignIn) R.string.signing_in else R.string.fl_account_progress_create)
            .setCancelable(false)
            .show()
    }

    /**
     * Back steps inside the flow: check-email back to the identifier step, a password step back to
     * the identifier step, the identifier step back to the buttons screen. Any other screen uses
     * the default back handling.
     */
    override fun onBackPressed() {
        when (loginState.getScreen()) {
            // Uses whatever flipper animations were set last, since none are set on this path.
            LoginStep.LOGIN_LINK_CHECK_EMAIL -> {
                showScreen(LoginStep.EMAIL_INPUT)
                showInputStep(currentInputStep)
                // Prevent already typed email address from being deleted
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            }
            // Selecting all the text keeps the typed address, so the next keystroke replaces it
            // rather than clearing the field first.
            LoginStep.EMAIL_INPUT -> {
                // Handle Back navigation in the email state
                when {
                    // On a password step, Back returns to the identifier step of the same screen
                    // instead of changing screens.
                    loginState.getInputStep() != currentInputStep -> {
                        showInputStep(currentInputStep)
                        // Prevent already typed email address from being deleted
                        usernameOrEmailEditText.requestFocus()
                        usernameOrEmailEditText.selectAll()
                    }
                    else -> {
                        // Reverse slide animations, so the buttons screen enters from the start
                        // side.
                        viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                        showScreen(LoginStep.BUTTONS)
                    }
                }
            }
            else -> {
                // Covers the buttons and details screens, where Back leaves through the default
                // handling and so through the animated finish.
                super.onBackPressed()
            }
        }
    }

    /**
     * The launch helpers all build on createIntent, and the extras they set are read in onCreate
     * and completeLogin.
     */
    companion object {
        /** The launch methods below, under the name some callers reach them by. */
        val launcher: Companion
            get() = this

        /**
         * Sets the four extras every launch needs. extra_show_skip_button and the briefing extras
         * are added by the callers that want them.
         */
        fun createIntent(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String?, setupAccountAfterLogin: Boolean = false): Intent {
            return Intent(context, AccountLoginActivity::class.java).also {
                it.putExtra("extra_is_login_only", isLoginOnly)
                it.putExtra("in_first_launch", inFirstLaunch)
                it.putExtra("extra_nav_from", navFrom)
                it.putExtra("extra_setup_account_after_login", setupAccountAfterLogin)
            }
        }

        /**
         * Fire-and-forget briefing launch: it always asks for account setup and for the main
         * activity afterwards. The window transition is suppressed only when the context is an
         * Activity.
         */
        @JvmStatic
        fun startWithBriefing(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: TopicEntry) {
            // The briefing action type and topic name drive the header and subheader chosen in
            // onCreate.
            val launchIntent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom).apply {
                putExtra("extra_setup_account_after_login", true)
                putExtra("extra_launch_main_activity_after_login", true)
                putExtra("briefing_action_type", action.type)
                putExtra("briefing_topic_name", action.topicName)
            }
            context.startActivity(launchIntent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Same as startWithBriefing, under a second name for Java callers.
         */
        @JvmStatic
        fun startWithBriefingOf(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: TopicEntry) =
            startWithBriefing(context, isLoginOnly, inFirstLaunch, navFrom, action)

        /** Asks the user to sign up or sign in for [action], then runs [resultHandler] once that is done. */
        fun startWithBriefing(activity: FlipboardActivity, navFrom: String, action: TopicEntry, resultHandler: () -> Unit) {
            // resultHandler runs only when the LoginResult reports sign-up or login as completed.
            // Skips and cancellations call nothing.
            startForResult(activity, navFrom, action) {
                if (it.isSignUpOrLoginCompleted) {
                    resultHandler()
                }
            }
        }

        @JvmStatic
        fun startFromLoginLink(context: Context, email: String?, token: String?) {
            // Leaves out the login-only and first-launch extras, so both read as false. Blank
            // values make onCreate show an error toast instead of signing in.
            val launchIntent = Intent(context, AccountLoginActivity::class.java).apply {
                putExtra("extra_launch_main_activity_after_login", true)
                putExtra("extra_nav_from", "login_link")
                putExtra("login_link_email", email)
                putExtra("login_link_token", token)
            }
            context.startActivity(launchIntent)
        }

        @JvmStatic
        fun startFromLoginLinkOf(context: Context, email: String?, token: String?) = startFromLoginLink(context, email, token)

        /** Opens the screen in sign-up mode ([loginOnly] false) or sign-in mode and passes the result to [onResult]. */
        fun launch(activity: FlipboardActivity, navFrom: String?, loginOnly: Boolean = false, requestCode: Int = 2421, onResult: (LoginResult) -> Unit) {
            // Forwards to startForResult, keeping that method's defaults: no topic, no skip
            // button, account setup after login.
            startForResult(activity, navFrom, isLoginOnly = loginOnly, requestCode = requestCode, onResult = onResult)
        }

        /** [startForResult] for Java callers, with every argument given. */
        @JvmStatic
        fun startForResultOf(
            activity: FlipboardActivity,
            navFrom: String?,
            topicItem: TopicEntry?,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            showSkipButton: Boolean,
            setupAccountAfterLogin: Boolean,
            clearTop: Boolean,
            requestCode: Int,
            onResult: (LoginResult) -> Unit,
        ) {
            // Passes every argument through unchanged, in startForResult's parameter order.
            startForResult(activity, navFrom, topicItem, isLoginOnly, inFirstLaunch, showSkipButton, setupAccountAfterLogin, clearTop, requestCode, onResult)
        }

        /**
         * Defaults set up the account after login and hide the skip button. The callback turns the
         * result code into a LoginResult.
         */
        @JvmStatic
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            topicItem: TopicEntry? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            clearTop: Boolean = false,
            requestCode: Int = 2421,
            onResult: (LoginResult) -> Unit,
        ) {
            // The briefing extras are added only when a topic item is given. The skip flag is
            // always written.
            val launchIntent = createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, setupAccountAfterLogin).also {
                if (topicItem != null) {
                    it.putExtra("briefing_action_type", topicItem.type)
                    it.putExtra("briefing_topic_name", topicItem.topicName)
                }
                // Must be written here, since createIntent leaves this extra out and onCreate
                // treats a missing value as false.
                it.putExtra("extra_show_skip_button", showSkipButton)
                if (clearTop) {
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            }
            // The third LoginResult value is true only for RESULT_OK with a logged-in current
            // user. The existing-account flag defaults to false when no data comes back, as after
            // a skip.
            activity.startActivityWithCallback(launchIntent, requestCode) { _, resultCode, data ->
                onResult(LoginResult(
                    resultCode,
                    resultCode == Activity.RESULT_OK,
                    resultCode == Activity.RESULT_OK && !FlipboardApp.instance.currentUser.isNotLoggedIn,
                    data?.getBooleanExtra("logged_into_existing_account", false) ?: false,
                    data,
                ))
            }
            // Suppresses the transition on the calling activity, just as onCreate does on the way
            // in.
            activity.overridePendingTransition(0, 0)
        }
    }
}

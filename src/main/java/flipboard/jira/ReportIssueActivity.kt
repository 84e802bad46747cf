/*
 * Lets the user fill in and file a Jira issue about the current screen, optionally with a
 * screenshot, and shows the new issue key when filing succeeds. onCreate binds the views, starts a
 * debounced reporter search, restores the last chosen reporter from settings and sets up the area
 * and issue-type pickers. The fields reporter, project and issueType are written by the picker
 * listeners and read by validateInputs and buildIssue. The send button must pass validateInputs
 * before buildIssue runs, because buildIssue requires a reporter and a project. submitIssue posts
 * the issue and then shows a progress, success or failure dialog, and launch builds the starting
 * intent.
 */
package flipboard.jira

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.IntentCompat

import app.ads2.setTitleResource
import app.ads2.setTitleUpperCase
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils

import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges

import dialog.AlertDialogBuilder

import flipboard.core.R
import flipboard.io.RequestLogger
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.util.ImageLoader

import rx.DisposableObserver
import rxtools.SilentObserver
import rx.bindToActivity
import rx.bindToView
import serialization.BinaryDecoder
import serialization.BinaryEncoder

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class ReportIssueActivity : BaseReportActivity() {
  /**
   * Empty on purpose: this screen takes its section only from the id passed in the intent.
   */
  override fun onSectionLoaded(section: Section?, list: List<FeedItem>?) {
  }

  override val pageName: String
    get() {
      return "report_issue"
    }

  lateinit var requestLogger: RequestLogger

    private lateinit var reporterTextInputLayout: TextInputLayout
    private lateinit var reporterAutoCompleteTextView: AutoCompleteTextView
    private lateinit var reporterChipGroup: ViewGroup
    private lateinit var areaTextInputLayout: TextInputLayout
  private lateinit var areaAutoCompleteTextView: AutoCompleteTextView
  private lateinit var issueTypeAutoCompleteTextView: AutoCompleteTextView
  private lateinit var summaryTextInputLayout: TextInputLayout
  private lateinit var summaryTextView: TextView
  private lateinit var descriptionTextInputLayout: TextInputLayout
  private lateinit var descriptionTextView: TextView
  private lateinit var screenshotImageView: ImageView
  private lateinit var backButton: View
  private lateinit var sendButton: View
  /**
   * Resolved once, the first time a required field is found empty, and shared by all four error
   * messages.
   */
  private val reasonRequiredMessage: String by lazy {
    getString(R.string.fl_account_reason_required)
  }
  internal var section: Section? = null
  private var reporter: User? = null
  private var project: JiraComponent? = null
  /**
   * Starts as BUG, and setupIssueTypeDropdown sets it back to BUG whenever the chosen project does
   * not offer the current type.
   */
  private var issueType = IssueKind.BUG
  internal var screenshotUri: Uri? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
        set_jira_animation = false
        // May be null. buildIssue then leaves out the partner and feed lines.
        section = FlipboardApp.instance.currentUser.getSectionById(intent.getStringExtra("extra_current_section_id"))

    setContentView(R.layout.report_issue_activity)

    reporterTextInputLayout = findViewById(R.id.report_issue_reporter_input_layout)
    reporterAutoCompleteTextView = findViewById(R.id.report_issue_reporter_input)
    reporterChipGroup = findViewById(R.id.report_issue_reporter_chip_group)
    areaTextInputLayout = findViewById(R.id.report_issue_area_input_layout)
    areaAutoCompleteTextView = findViewById(R.id.report_issue_area_input)
    issueTypeAutoCompleteTextView = findViewById(R.id.report_issue_type_input)
    summaryTextInputLayout = findViewById(R.id.report_issue_summary_input_layout)
    summaryTextView = findViewById(R.id.report_issue_summary_input)
    descriptionTextInputLayout = findViewById(R.id.report_issue_description_input_layout)
    descriptionTextView = findViewById(R.id.report_issue_description_input)
    screenshotImageView = findViewById(R.id.report_issue_screenshot)
    backButton = findViewById(R.id.report_issue_back_button)
    sendButton = findViewById(R.id.report_issue_send_button)

    backButton.setOnClickListener {
      onBackPressed()
    }

    // Search reporters as the user types
    val userSearchObservable = reporterAutoCompleteTextView.textChanges()
        .debounce(500L, TimeUnit.MILLISECONDS)
        .flatMap(UserSearchMapper)

        // The 500 ms debounce means a search starts only after the text has stayed the same for
        // half a second. Each search goes through UserSearchMapper, and each result list is bound
        // on the main thread as it arrives.
        userSearchObservable.observeOnMainThread().doOnNext { result ->
      bindReporterSearchResult(result)
    }.bindToActivity(this).subscribe(DisposableObserver())

    val previousUserStr = SettingsPrefs.settingsPrefs.getString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, null)
    // The decode result is handled as nullable, so there is no stored reporter when nothing was
    // saved before.
    val previousUser = BinaryDecoder.decode(previousUserStr, User::class.java)
    previousUser?.let {
      // fromSharedPref = true stops setReporter from writing the same user back to settings.
      setReporter(it, fromSharedPref = true)
    }

    areaAutoCompleteTextView.let {
      // The adapter lists JiraComponent.entries in their own order, so the click position at the
      // next listener indexes entries directly.
      val adapter = ArrayAdapter(this, R.layout.report_issue_dropdown_item, JiraComponent.entries.map { it.displayName })
      it.setAdapter(adapter)

      it.setOnItemClickListener { _, _, position, _ ->
        areaTextInputLayout.error = null
        project = JiraComponent.entries[position]
        // Rebuilds the type list because the set of allowed types depends on the chosen project.
        setupIssueTypeDropdown()
      }
      // With TYPE_NULL the field works as a pick-only dropdown, and the focus listener below hides
      // any keyboard that opens anyway.
      it.inputType = InputType.TYPE_NULL // No keyboard
      it.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        // Do not show software keyboard
        if (hasFocus) {
          AndroidUtils.hideKeyboardForView(it)
        }
      }
    }

    issueTypeAutoCompleteTextView.let {
      it.inputType = InputType.TYPE_NULL // No keyboard
      it.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        // Do not show software keyboard
        if (hasFocus) {
          AndroidUtils.hideKeyboardForView(it)
        }
      }
    }
    // Runs once with project still null, so the first list is BUG and TASK with BUG shown.
    setupIssueTypeDropdown()

    summaryTextView.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Clears the "required" error as soon as the user types.
        summaryTextInputLayout.error = null
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })

    descriptionTextView.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        descriptionTextInputLayout.error = null
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })

    // The screenshot is optional. screenshotUri stays null when the extra is absent.
    IntentCompat.getParcelableExtra(intent, "extra_screenshot_uri", Uri::class.java)?.let {
      this.screenshotUri = it
      screenshotImageView.setImageURI(it)
    }

    sendButton.setOnClickListener {
      // buildIssue runs only after validation passes, because its checkNotNull calls would throw
      // otherwise.
      if (validateInputs()) {
        submitIssue(buildIssue())
      }
    }
  }

  /**
   * Back never closes the screen directly. Only the dialog's discard button finishes the activity,
   * and the stay button just closes the dialog.
   */
  @SuppressLint("MissingSuperCall")
  override fun onBackPressed() {
    AlertDialogBuilder(this).setTitleResource(R.string.report_issue_onback_title)
        .setMessage(R.string.report_issue_onback_message)
        .setPositiveButton(R.string.report_issue_discard) { _, _ ->
          finish()
        }
        .setNegativeButton(R.string.report_issue_stay, null)
        .setCancelable(false)
        .show()
  }

  private fun setupIssueTypeDropdown() {
    // Example: a project whose id is "13570" offers BUG, FEATURE and TASK. If FEATURE was picked
    // and the user then changes the area to another project, FEATURE is no longer in the list, so
    // issueType drops to BUG.
    val issueTypeList = if (project?.projectId == "13570") {
      listOf(IssueKind.BUG, IssueKind.FEATURE, IssueKind.TASK)
    } else {
      listOf(IssueKind.BUG, IssueKind.TASK)
    }
    if (issueType !in issueTypeList) {
      issueType = IssueKind.BUG
    }
    issueTypeAutoCompleteTextView.let {
      it.setText(issueType.displayName)
      it.setAdapter(ArrayAdapter(this, R.layout.report_issue_dropdown_item, issueTypeList.map { it.displayName }))
      // The listener captures this call's issueTypeList, so a click position maps to the list that
      // is currently shown.
      it.setOnItemClickListener { _, _, position, _ ->
        issueType = issueTypeList[position]
      }
    }
  }

  private fun validateInputs(): Boolean {
    // Every check runs, with no early return, so all missing fields show their error at the same
    // time.
    var result = true
    if (reporter == null) {
      reporterTextInputLayout.error = reasonRequiredMessage
      result = false
    }
    if (project == null) {
      areaTextInputLayout.error = reasonRequiredMessage
      result = false
    }
    if (summaryTextView.text.isBlank()) {
      summaryTextInputLayout.error = reasonRequiredMessage
      result = false
    }
    if (descriptionTextView.text.isBlank()) {
      descriptionTextInputLayout.error = reasonRequiredMessage
      result = false
    }
    return result
  }

  private fun buildIssue() : Issue {
    // Throws IllegalStateException if called before validateInputs has confirmed a reporter and a
    // project.
    val currentReporterId = checkNotNull(this.reporter).accountId
    val currentProjectId = checkNotNull(this.project).projectId

    val summary = summaryTextView.text.toString()

    val sourceUrl = intent.getStringExtra("extra_source_url")
    val reason = descriptionTextView.text
    val uid = "[UID]: ${FlipboardApp.instance.currentUser.uid}"
    val deviceType = "[Device Type]: Android,${if (FlipboardApp.instance.isTablet) "tablet" else "phone"},${FlipboardApp.instance.deviceManufacturerModel}"
    val osVersion = "[OS Version]: ${FlipboardApp.instance.osVersion}"
    val appVersion = "[App Version]: ${FlipboardApp.instance.appVersion}"
    val deviceDetails = "[Device Details]: ${FlipboardApp.instance.deviceStats},${FlipboardApp.instance.screenInfo}"
    val locale = "[Locale]: ${with(AndroidUtils) { resources.configuration.localeCompat }}"
    val link = sourceUrl?.let { "[Source URL]: $it" }
    val partnerId = section?.partnerId?.let { "[Partner ID]: $it" }
    val feedId = section?.remoteId?.let { "[Feed ID]: $it" }
    // The reason ends with "\n\n" and the parts are joined with "\n", so two blank lines separate
    // the user text from the device block. filterNotNull drops the source URL, partner and feed
    // lines when they are absent.
    val descriptionFull =
      listOf(
          "$reason\n\n",
          uid,
          deviceType,
          osVersion,
          appVersion,
          deviceDetails,
          locale,
          link,
          partnerId,
          feedId
      ).filterNotNull()
          .joinToString("\n")

    val project = Field(id = currentProjectId)
    // Null when the chosen project has no componentId.
    val components = this.project?.componentId?.let { listOf(Field(id = it)) }
    // Only the CLIENT area gets a label, either "briefing" or "core" depending on isBoxerBuild.
    // Every other area sends null.
    val labels = when (this.project) {
      JiraComponent.CLIENT -> {
        val appPersonality = if (FlipboardApp.instance.isBoxerBuild) "briefing" else "core"
        listOf(appPersonality)
      }
      else -> null
    }
    // this.issueType is the selected field, which is shadowed here by the local Field of the same
    // name.
    val issueType = Field(id = this.issueType.id)
    val reporter = Field(id = currentReporterId)

    return Issue(IssueFields(project, components, labels, issueType, reporter, summary, descriptionFull))
  }

  private fun submitIssue(issue: Issue) {
    // The only code here given this reference is IssueAttachmentUploader. The success dialog reads
    // the key from it once the stream completes.
    val issueKey = AtomicReference<String?>()
    FlipboardApp.instance.jiraClient.service.createIssue(issue).subscribeOnIoThread()
        .flatMapCompletable(IssueAttachmentUploader(issueKey, this))
        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
        .doOnSubscribe {
          // Shown when the request is subscribed. doFinally dismisses it after either success or
          // error.
          createProgressBuilder().setMessageRes(R.string.uploading_issue_report).setIndeterminate(true).setCancelable(false).show()
        }
        .doOnComplete {
          // Both dialog items use this link, which is built from the returned key.
          val issueViewLink = "https://issues.example/browse/${issueKey.get()}"
          AlertDialogBuilder(this).setTitleUpperCase("Success! Issue filed as ${issueKey.get()}")
              .setItems(arrayOf<CharSequence>("Copy link", "View Jira"), null)
              .setPositiveButton(R.string.done_button, null)
              .setOnDismissListener {
                // Any dismissal of the success dialog, including the Done button, closes the
                // report screen.
                finish()
              }
              .setCancelable(false)
              .show()
              .listView
              .setOnItemClickListener { _, _, position, _ ->
                when (position) {
                  // Positions 0 and 1 follow the order of the items array above: copy the link,
                  // then open it in a viewer.
                  0 -> {
                    AndroidUtils.copyToClipboard(this, issueViewLink, "Jira link copied to clipboard!")
                  }
                  1 -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(issueViewLink))
                    startActivity(intent)
                  }
                }
              }
        }
        .doOnError {
          // The activity stays open after a failure, so the form keeps its contents and the user
          // can send again.
          AlertDialogBuilder(this).setTitleResource(R.string.uploading_issue_report_failed_title)
              .setPositiveButton(R.string.report_issue_edit, null)
              .setCancelable(false)
              .show()
        }
        .doFinally { dismissProgressDialog() }
        .subscribe(SilentObserver())
  }

  /**
   * Stores the chosen reporter and shows it as a single removable chip in place of the text entry.
   */
  private fun setReporter(user: User, fromSharedPref: Boolean = false) {
    reporter = user
    if (!fromSharedPref) {
      // Only a user picked from a search result is saved, so the next launch restores it in
      // onCreate.
      SettingsPrefs.settingsPrefs.edit().putString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, BinaryEncoder.encode(user)).apply()
    }
    reporterTextInputLayout.error = null
    AndroidUtils.hideKeyboardForView(reporterTextInputLayout)
    // The text field stops taking focus while a chip is shown. The chip's close icon makes it
    // usable again.
    reporterAutoCompleteTextView.isFocusable = false
    reporterAutoCompleteTextView.setText(" ")

    val reporterChip = Chip(this)
    val profileImageUrl = user.avatarUrls["48x48"]
    // Falls back to a generic account icon when there is no 48x48 avatar URL or it is blank.
    if (profileImageUrl == null || profileImageUrl.isBlank()) {
      reporterChip.chipIcon = AndroidUtils.getDrawableOrThrow(this, R.drawable.ic_account_circle)
    } else {
      val avatar = ImageLoader.with(this)
              .load(profileImageUrl)
              .circleCrop()
              .fetch(48, 48)
          .observeOnMainThread()
          .doOnNext(AvatarChipUpdater(reporterChip))
      // The avatar load is bound to the chip, and AvatarChipUpdater applies the fetched image to
      // that chip.
      avatar.bindToView(reporterChip).subscribe(DisposableObserver())
    }
    reporterChip.text = user.displayName
    reporterChip.isCloseIconVisible = true
    reporterChip.setOnCloseIconClickListener {
      // Removing the chip also clears the saved reporter, so the next launch starts with no
      // reporter.
      reporter = null
      SettingsPrefs.settingsPrefs.edit().remove(PREF_KEY_PREVIOUS_SELECTED_REPORTER).apply()
      reporterChipGroup.removeView(reporterChip)
      reporterAutoCompleteTextView.isFocusableInTouchMode = true
      reporterAutoCompleteTextView.setText(null)
    }
    // removeAllViews keeps exactly one chip, even when a new reporter replaces an earlier one.
    reporterChipGroup.removeAllViews()
    reporterChipGroup.addView(reporterChip)
  }

  private fun bindReporterSearchResult(result: List<User>) {
    // An empty result removes the suggestion list and hides the dropdown icon.
    if (result.isEmpty()) {
      reporterAutoCompleteTextView.setAdapter(null)
      reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
    } else {
      reporterAutoCompleteTextView.setAdapter(ArrayAdapter(this, R.layout.report_issue_dropdown_item, result.map { it.displayName }))
      // The listener captures this result list, so the position matches the names that are shown.
      reporterAutoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
        setReporter(result[position], fromSharedPref = false)
      }
      reporterAutoCompleteTextView.showDropDown()
      reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
    }
  }

  companion object {
    @JvmStatic
    fun launch(context: Context, currentSection: Section?, itemsOnPage: List<FeedItem>?, screenshotUri: Uri?) {
      val intent = Intent(context, ReportIssueActivity::class.java).apply {
        this.putExtra("extra_current_section_id", currentSection?.remoteId)
        this.putExtra("extra_items_on_page", itemsOnPage?.let { itemsOnPage -> BinaryEncoder.encode(itemsOnPage) })
        // A source URL is passed only when the page has exactly one item. For zero or several
        // items the extra is null.
        val sourceUrl = itemsOnPage?.takeIf { it.size == 1 }
            ?.get(0)
            ?.sourceURL
        this.putExtra("extra_source_url", sourceUrl)
        this.putExtra("extra_screenshot_uri", screenshotUri)
      }
      try {
        context.startActivity(intent)
      } catch (e: RuntimeException) {
        // Only a failure caused by TransactionTooLargeException is retried. Any other exception is
        // rethrown.
        if (e.cause !is TransactionTooLargeException) throw e
        // Retry without the items on the page
        intent.removeExtra("extra_items_on_page")
        context.startActivity(intent)
      }
    }

    /**
     * Shared by onCreate, which reads it, setReporter, which writes it, and the chip's close
     * action, which removes it.
     */
    private const val PREF_KEY_PREVIOUS_SELECTED_REPORTER = "pref_key_previous_selected_reporter"
  }
}

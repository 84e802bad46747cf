/*
 * Runs a bottom-sheet flow that creates either a board from picked sources or a magazine or group
 * magazine, and returns the new id as the activity result. The `mode` property drives the flow.
 * Setting it flips the ViewFlipper to that page's index, updates the privacy and heading text, and
 * swaps back-press listeners. Each Page also keeps the page it came from, so navigateBack can
 * restore it. The create button dispatches on the current mode. Both create paths call the API on
 * an IO thread and may add the result to favorites. Back on the main thread, they either show an
 * error dialog or set the result and finish with a slide-out animation.
 */
package flipboard.createMagazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.SwitchCompat

import app.ads2.SnackbarHelper
import com.jakewharton.rxbinding4.widget.textChanges
import dialog.AlertDialogBuilder
import app.ads2.setTitleResource

import app.evsafen.EvsaFenSourcesPicker

import app.search.ui.SearchView2

import app.util.nullIfBlank
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread

import app.util2.AndroidUtils

import ads.MagazineUsage
import ads.MagazineActions.logSectionEvent
import ads.MagazineActions.submitVisibilityEvent

import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.ActivityResultListener
import flipboard.activities.FlipboardActivity.OnBackPressedListener
import flipboard.core.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bind
import flipboard.model.TocSection
import flipboard.io.FavoritesManager
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.TopicSectionRequest
import flipboard.service.UserSession
import flipboard.service.UserStateException

import dialogs.AlertDialogFragment

import rx.ObserverAdapter

/**
 * Presents a UI for creating a board from picked sources, a magazine or a group magazine.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {

  private val contentSheetView: View by bind(R.id.create_magazine_content)
  private val spaceView: View by bind(R.id.create_magazine_space)
  private val titleView: FLEditText by bind(R.id.create_magazine_title)
  private val descriptionView: FLEditText by bind(R.id.create_magazine_description)
  private val createButton: IconButton by bind(R.id.create_magazine_button)
  private val privacyTextView: TextView by bind(R.id.create_magazine_privacy_text)
  private val privacyToggle: SwitchCompat by bind(R.id.create_magazine_privacy_toggle)
  private val modeTextView: TextView by bind(R.id.create_magazine_mode_text)

  /**
   * Current step of the flow; assigning it is the only way the displayed page, privacy label,
   * heading and back listener change.
   */
  var mode: Page = Page.PrivateMagazinePage()
    set(value) {
      // `mode` still holds the previous page here because `field` is assigned below. Its listener
      // is removed only when moving to a page with the same or a lower index. Moving forward, e.g.
      // from SourcesPage (1) to ConfirmPage (2), leaves the earlier listener registered.
      if (mode.pageIndex >= value.pageIndex) {
        mode.onBackPressedListener?.let {
          removeOnBackPressedListener(it)
        }
      }

      // PrivateMagazinePage is the board flow; MagazineType.Board and any unknown type map to it
      // in onCreate.
      val isBoard = value is Page.PrivateMagazinePage

      if (isBoard) {
        privacyTextView.setText(R.string.magazine_private)
      } else {
        privacyTextView.setText(R.string.make_magazine_private_label)
      }

      field = value
      // The index must match the order in which showSourcesPage and showPresenterPage add their
      // views to the flipper.
      viewFlipper.displayedChild = value.pageIndex

      value.onBackPressedListener?.let { listener ->
        addOnBackPressedListener(listener)
      }

      // Boards get no privacy choice; INVISIBLE rather than GONE keeps the row's layout space.
      privacyToggle.visibility = if (isBoard) View.INVISIBLE else View.VISIBLE
      modeTextView.setText(if (isBoard)
        R.string.make_a_magazine_for_specific_sources_title else
        when (value) {
          is Page.GroupMagazinePage -> R.string.make_a_magazine_for_sharing_in_group_title
          else                      -> R.string.make_a_magazine_for_collecting_title
        })
    }

  private val viewFlipper: ViewFlipper by bind(R.id.create_magazine_view_flipper)

  /**
   * Remote ids of the sources currently picked; while empty, Done on the sources page does
   * nothing.
   */
  private var sources: List<String> = emptyList()
    set(value) {
      field = value
    }
  /**
   * Search view added by showPresenterPage; navigateBack removes it and clears this reference.
   */
  private var presenterView: View? = null

  private var addToHome = false
  private var navFrom: String? = null
  private var rootTopicId: String? = null
  private var titleExtra: String? = null
  private var sectionId: String? = null

  override fun getScreenName(): String {
    return "create_custom_magazine"
  }

  override fun finish() {
    // On the first page only the content sheet slides out; on later pages the whole flipper does.
    // The real finish runs in onAnimationEnd, so the activity stays open for the 300 ms slide. The
    // distance is the view height plus the button height, so the view fully clears the bottom of
    // the screen.
    val animatedView = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
    animatedView.animate()
        .translationY(animatedView.height.toFloat() + createButton.height)
        .setInterpolator(DecelerateInterpolator())
        .setDuration(300L)
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            super@CreateCustomMagazineActivity.finish()
            // The sheet has already animated away, so the system exit transition is suppressed.
            overridePendingTransition(0, 0)
          }
        })
    createButton.animate()
        .translationY(createButton.height.toFloat())
        .setInterpolator(DecelerateInterpolator())
        .setDuration(300L)
  }

  /**
   * Back presses here skip the default finish and go through handleBackRequest, which may ask
   * before discarding input.
   */
  @SuppressLint("MissingSuperCall")
  override fun onBackPressed() {
    handleBackRequest()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.create_magazine_flow)

    val intent = getIntent()

    addToHome = intent.getBooleanExtra("add_to_home", false)
    navFrom = intent.getStringExtra("extra_nav_from")
    rootTopicId = intent.getStringExtra("rootTopicId")
    titleExtra = intent.getStringExtra("title")
    sectionId = intent.getStringExtra("extra_section_id")
    val prefillTitle = intent.getStringExtra("extra_prefill_title")
    // Null when the extra is absent; otherwise true only when the key equals the private
    // visibility key.
    val prefillVisibility: Boolean? = intent.getStringExtra("extra_prefill_magazine_visibility")?.let {
      it == MagazineVisibility.privateMagazine.key
    }
    val typeValue = intent.getIntExtra("magazine_type", 0)

    // For example, 1 gives MagazinePage and 2 gives GroupMagazinePage; 0, the default, and any
    // other value give the board page.
    mode = when (typeValue) {
      MagazineType.Magazine.key       -> Page.MagazinePage()
      MagazineType.GroupMagazine.key  -> Page.GroupMagazinePage()
      else                            -> Page.PrivateMagazinePage()
    }
    // Without a prefill, group magazines start with the private toggle on and other types start
    // public.
    privacyToggle.isChecked = prefillVisibility ?: (mode is Page.GroupMagazinePage)

    spaceView.setOnClickListener { handleBackRequest() }

    // Maps the title to an empty or non-empty flag. distinctUntilChanged recolors the button only
    // on a transition, and any change clears a previous error.
    titleView.textChanges().map { it.isNotEmpty() }
        .distinctUntilChanged()
        .doOnNext { pass ->
          setCreateButtonTextEnabled(pass)
          titleView.error = null
        }.subscribe()

    if (prefillTitle != null) {
      // Set after the subscription so a prefilled title also brightens the button.
      titleView.setText(prefillTitle)
    }

    titleView.requestFocus()

    createButton.setText(if (mode is Page.GroupMagazinePage) R.string.invite_contributors_short_button else R.string.next_button)
    // An empty title blocks every step with an error, even on the later pages.
    createButton.setOnClickListener { view ->
      if (titleView.text.toString().isEmpty()) {
        titleView.requestFocus()
        titleView.error = getString(R.string.name_your_magazine_error)
      } else  {
        when (mode) {
          is Page.PrivateMagazinePage -> {
            showSourcesPage()
          }
          is Page.SourcesPage -> {
            // Done with no picked sources is ignored.
            if (sources.isNotEmpty()) createBoard(titleView.text.toString(), descriptionView.text.toString(), sources)
          }
          is Page.ConfirmPage -> navigateBack()
          is Page.MagazinePage, is Page.GroupMagazinePage -> createMagazine()
        }
      }
    }

    // post runs after layout, so the heights are measured. Both views start below the screen and
    // slide up over 300 ms.
    contentSheetView.post {
      contentSheetView.run {
        // Start Animation.
        translationY = contentSheetView.height.toFloat() +
          createButton.height
        animate()
            .translationY(0.0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
      }
      createButton.run {
        translationY = createButton.height.toFloat()
        animate()
            .translationY(0.0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
      }
    }

    MagazineUsage.submitMagazineCreateEvent(sectionId, rootTopicId, navFrom)
  }

  /**
   * Only the text color changes, white versus white_50; the button stays clickable either way.
   */
  private fun setCreateButtonTextEnabled(boardNameFilled: Boolean) {
    createButton.setTextColor(AndroidUtils.getColorById(this, when (boardNameFilled) {
      true -> R.color.white
      else -> R.color.white_50
    }))
  }

  /**
   * Returns one step, e.g. from ConfirmPage to its SourcesPage, or from SourcesPage to the page
   * before it. The search view is removed first if it is showing.
   */
  private fun navigateBack() {
    viewFlipper.inAnimation = AnimationUtils.loadAnimation(
        this,
        R.anim.fade_in
    )
    viewFlipper.outAnimation =
        AnimationUtils.loadAnimation(this, R.anim.fade_out)

    presenterView?.also {
      viewFlipper.removeView(it)
    }
    presenterView = null

    mode.lastMode?.also {
      mode = it
    }
    // Brightness is recomputed from the picked sources, since the page being restored may be the
    // picker.
    setCreateButtonTextEnabled(sources.isNotEmpty())
  }


  /**
   * Creates the board from the title and source ids, then announces it through a BoardRequest on
   * sectionEvents using the first result's remote id. It optionally adds the board to favorites
   * and returns its id with RESULT_OK.
   */
  private fun createBoard(title: String, description: String, sourceIds: List<String>) {
    createButton.showLoading(getString(R.string.create_magazine_progress_text))
    val user = FlipboardManager.instance.accountService
    // A blank description is sent as null.
    user.apiService.createBoard(title, description.takeUnless { it.isBlank() },
        sourceIds).let { boardRq ->
      boardRq.subscribeOnIoThread().let { boardResponses ->
        boardResponses.flatMap { boardsResponse ->
          UserSession.sectionEvents.post(BoardRequest(FlipboardManager.instance.currentUser,
              (boardsResponse.results.first() as TocSection).remoteid))
          when (addToHome) {
            // The favorite call is mapped back to the original response, so the downstream sees
            // the same type on both branches.
            true -> FavoritesManager.addFavorite(Section(boardsResponse.results.first() as TocSection),
                "board_creation").map { boardsResponse }
            else -> io.reactivex.rxjava3.core.Observable.just(boardsResponse)
          }
        }.let { boardCreation ->
          boardCreation.observeOnMainThread().doFinally {
            createButton.hideLoading()
          }.doOnError { throwable ->
            logSectionEvent("bag_feed", 0, navFrom)
            // UserStateException gets the maximum-number message; any other error gets the generic
            // retry message.
            val errorMessage = if (throwable is UserStateException) {
              R.string.home_maximum_number_error_message
            } else {
              R.string.please_try_again_later
            }
            AlertDialogFragment().apply {
              setTitleId(R.string.compose_upload_failed_title)
              this.setMessageId(errorMessage)
            }.show(this@CreateCustomMagazineActivity, "error_creating_board")
            throwable.printStackTrace()
          }.doOnNext { response ->
            (response.results[0] as TocSection).also { newSection ->
              logSectionEvent("bag_feed", 1, navFrom, newSection)
              Intent().let { intent ->
                intent.putExtra("magazine_id", newSection.remoteid)
                intent.putExtra("add_to_home", addToHome)
                setResult(Activity.RESULT_OK, intent)
              }
              // Starts the slide-out; the activity closes when the animation ends.
              finish()
            }
          }.subscribe(ObserverAdapter())
        }
      }
    }
  }


  /**
   * Creates a magazine whose visibility comes from the toggle: checked means private. The new
   * magazine is added to the current user and optionally to favorites. On success its id,
   * add_to_home and a group flag are returned with RESULT_OK.
   */
  private fun createMagazine() {
    val privacyToggleChecked = privacyToggle.isChecked
    val visibility =
        if (privacyToggleChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
    createButton.showLoading(getString(R.string.create_magazine_progress_text))
    val account = FlipboardManager.instance.accountService
    // The description becomes null when blank.
    account.apiService.createMagazine(titleView.text.toString(), descriptionView.text?.nullIfBlank()?.toString(), visibility.key).let { asset ->
      asset.subscribeOnIoThread().map { response -> response.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
          .flatMap { newMagazine ->
            FlipboardManager.instance.currentUser.addMagazine(newMagazine)
            when (addToHome) {
              true -> {
                // The favorite section is marked private when the magazine's visibility is
                // privateMagazine.
                FavoritesManager.addFavorite(Section(newMagazine.remoteid,
                    "magazine", newMagazine.title, "flipboard",
                    null, newMagazine.magazineVisibility == MagazineVisibility.privateMagazine),
                    "magazine_creation").
                map { newMagazine }
              }
              else -> io.reactivex.rxjava3.core.Observable.just(newMagazine)
            }
          }.let { magazineCreation ->
            magazineCreation.observeOnMainThread().doFinally {
              createButton.hideLoading()
            }.doOnError { throwable ->
              submitVisibilityEvent(visibility, 0, navFrom, null, null, null)
              AlertDialogFragment().apply {
                setTitleId(R.string.compose_upload_failed_title)
                setMessageId(R.string.please_try_again_later)
              }.show(this, "error_creating_magazine")
              throwable.printStackTrace()
            }
                .doOnNext { magazine ->
                  if (mode is Page.GroupMagazinePage) {
                    val user = FlipboardManager.instance.currentUser
                    (user.findSectionById(magazine.remoteid) ?: Section(magazine.remoteid, magazine.feedType,
                        magazine.title, magazine.service, magazine.imageURL,
                        !magazine.isMagazineVisible)).also { newSection ->
                      rootTopicId?.takeUnless { it.isBlank() }?.also {
                        UserSession.sectionEvents.post(TopicSectionRequest(user,
                            newSection, it, titleExtra))
                      }
                    }
                  }
                  // Success event carrying the description length (null when there is none), the
                  // id tag and the title.
                  submitVisibilityEvent(visibility,
                      1, navFrom,
                      magazine.description?.length,
                      SnackbarHelper.toTag(magazine.remoteid), magazine.title)
                  Intent().let { intent ->
                    intent.putExtra("magazine_id", magazine.remoteid)
                    intent.putExtra("add_to_home", addToHome)
                    // magazine_was_group is written only for group magazines; otherwise the extra
                    // is absent.
                    if (mode is Page.GroupMagazinePage) {
                      intent.putExtra("magazine_was_group", true)
                    }
                    setResult(Activity.RESULT_OK, intent)
                  }
                  finish()
                }.subscribe(ObserverAdapter())
          }
    }
  }

  /**
   * Adds the source picker as a new flipper page. Its selection callback updates `sources` and the
   * button color, and its search request opens showPresenterPage.
   */
  private fun showSourcesPage() {
    val existingView = viewFlipper
    val rootView = EvsaFenSourcesPicker(this@CreateCustomMagazineActivity, { selectedSources ->
      setCreateButtonTextEnabled(!selectedSources.isEmpty())
      sources = selectedSources.map { source ->
        source.remoteId
      }
    }, showSearch = {
      showPresenterPage(it)
    }).rootView
    existingView.addView(rootView)
    existingView.inAnimation = AnimationUtils.loadAnimation(
        this@CreateCustomMagazineActivity,
        R.anim.fade_in
    )
    existingView.outAnimation = AnimationUtils.loadAnimation(
        this@CreateCustomMagazineActivity, R.anim.fade_out
    )
    // The listener is built before `mode` changes so it can be stored in the SourcesPage. It
    // removes the picker, restores Next and resets to a fresh PrivateMagazinePage.
    OnBackPressedListener {
      val viewFlipper = viewFlipper
      viewFlipper.inAnimation =
          AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
      viewFlipper.outAnimation =
          AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
      viewFlipper.removeView(rootView)
      createButton.setText(R.string.next_button)
      setCreateButtonTextEnabled(true)
      mode = Page.PrivateMagazinePage()
      true
    }.let {
      // `mode` here is still the previous page, which becomes the SourcesPage's lastMode.
      mode = Page.SourcesPage(mode, it)
    }

    createButton.setText(R.string.done_button)
    // Starts dimmed until a source is picked.
    setCreateButtonTextEnabled(false)

    AndroidUtils.hideKeyboardForView(createButton)
  }

  /**
   * Adds a search page over the picker. Choosing a result adds it to the picker and returns to the
   * sources page through navigateBack.
   */
  private fun showPresenterPage(picker: EvsaFenSourcesPicker) {
    SearchView2(this@CreateCustomMagazineActivity, null, true) { source ->
      picker.addSections(source)
      navigateBack()
    }.getRootView().also {
      presenterView = it
      viewFlipper.addView(it)
      viewFlipper.inAnimation =
          AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity,
              R.anim.fade_in)
      viewFlipper.outAnimation =
          AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
    }

    // Search results are added on selection, so the button is shown bright while searching.
    setCreateButtonTextEnabled(true)

    // The current mode, the SourcesPage, becomes lastMode; both back and the button return to it.
    mode = Page.ConfirmPage(mode, OnBackPressedListener {
      navigateBack()
      true
    })
  }

  /**
   * Confirming finishes with the slide-out; cancel leaves the flow as it was.
   */
  private fun confirmDiscard() {
    AlertDialogBuilder(this@CreateCustomMagazineActivity).setTitleResource(
        R.string.magazine_editing_discard_changes_prompt).setMessageResource(
        R.string.magazine_editing_discard_changes_message)
        .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { _, _ -> finish() }
        .setNegativeButton(R.string.cancel_button) { _, _ -> }
        .show()
  }

  /**
   * Closes immediately only when both fields are empty. For example, an empty title with a
   * description of spaces finishes at once, while title "a" asks first.
   */
  private fun handleBackRequest() {
    if (titleView.text.toString().isEmpty()) {
      val text = descriptionView.text
      if (text == null || text.isBlank()) {
        finish()
        return
      }
    }
    confirmDiscard()
  }

  companion object {
    /**
     * Starts the flow with the extras that onCreate reads. prefillVisibility defaults to public,
     * so that extra is written unless the caller passes null. Any non-null prefillTitle is
     * written.
     */
    fun launch(
        activity: FlipboardActivity, type: MagazineType, addToHome: Boolean,
        navFrom: String,
        requestCode: Int, rootTopicId: String? = null,
        title: String? = null, sectionId: String? = null,
        prefillTitle: String? = null,
        prefillVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
        callback: ActivityResultListener? = null
    ) {
      activity.run {
        Intent(this, CreateCustomMagazineActivity::class.java).also {
          it.putExtra("magazine_type", type.key)
          it.putExtra("add_to_home", addToHome)
          it.putExtra("extra_nav_from", navFrom)
          it.putExtra("rootTopicId", rootTopicId)
          it.putExtra("title", title)
          it.putExtra("extra_section_id", sectionId)
          prefillTitle?.let { prefillTitle ->
            it.putExtra("extra_prefill_title", prefillTitle)
          }
          prefillVisibility?.let { visibility ->
            it.putExtra("extra_prefill_magazine_visibility", visibility.key)
          }

          startActivityWithCallback(it, requestCode, callback)
          // The sheet animates itself in onCreate, so the system transition is turned off.
          overridePendingTransition(0, 0)
        }
      }
    }
  }

  /**
   * pageIndex selects the flipper child, and lastMode is the page navigateBack returns to. The
   * listener is registered by the mode setter. The three starting pages share index 0 and have no
   * lastMode.
   */
  sealed class Page(
      val pageIndex: Int,
      val lastMode: Page?,
      val onBackPressedListener: OnBackPressedListener?
  ) {
    class PrivateMagazinePage : Page(0, null, null)
    class GroupMagazinePage : Page(0, null, null)
    class MagazinePage : Page(0, null, null)
    class SourcesPage(lastMode: Page, onBackPressedListener: OnBackPressedListener) : Page(
        1, lastMode, onBackPressedListener
    )

    class ConfirmPage(
        lastMode: Page,
        onBackPressedListener: OnBackPressedListener
    ) : Page(
        2, lastMode, onBackPressedListener
    )
  }

  /**
   * The key is the integer carried in the magazine_type extra; Board's 0 is also the default used
   * when the extra is missing.
   */
  enum class MagazineType(val key: Int) {
    Board(0),
    Magazine(1),
    GroupMagazine(2)
  }
}

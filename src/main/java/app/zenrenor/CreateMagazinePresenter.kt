/*
 * Builds a Compose screen for creating or editing a magazine: a top bar with cancel and save
 * buttons, a scrolling editor with the author byline, title and description fields, and a bottom
 * bar with a private switch. The companion's create reads the launching intent's extras into a
 * ZenreNorViewModel taken from the activity, and it must run before Content because viewModel is
 * lateinit. All input state lives in that view model, so the composables read and write it
 * directly and recompose when it changes. Save hands an UploadResultCallback to viewModel.save; on
 * success the callback returns the magazine id and the add-to-home flag as the activity result and
 * finishes. The three intent builders write the extras that create reads back.
 */
package app.zenrenor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent.KEYCODE_ENTER
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider

import app.ads2.setTitleResource

import ads.MagazineUsage

import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType

import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

import kotlinx.coroutines.launch

import dialog.AlertDialogBuilder

import app.support.IntentExtras
import app.support.IntentExtras.getNavFromExtra
import app.support.IntentExtras.putNavFromExtra

import app.util2.AndroidUtils

import typography.TextStyles

import ui.images.ImageViews

import ui.button.flIconButtonVector

class CreateMagazinePresenter(private val activity: ComponentActivity) : Presenter {

    /**
     * Assigned only in create; calling Content on a presenter built straight from the constructor
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ZenreNorViewModel
    /**
     * Kept as a field rather than remembered so the title field's Enter handler and the
     * description field share one requester.
     */
    private val descriptionFocusRequester = FocusRequester()
    /**
     * Null means this presenter registers no lifecycle observer.
     */
    override val lifecycleObserver: LifecycleObserver? = null

    override fun applyEnterAnimation(activity: Activity, animate: Boolean) {
        super.applyEnterAnimation(activity, animate)
    }

    override fun applyExitAnimation(activity: Activity, animate: Boolean) {
        super.applyExitAnimation(activity, animate)
    }

    override val isFullscreen: Boolean get() = super.isFullscreen

    @Composable
    override fun Content() {
        // Stacks the top bar, the editor and the bottom bar; the editor takes the leftover height,
        // which keeps the bottom bar at the foot of the screen.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorResource(com.flipboard.ui.core.R.color.surface_secondary))
        ) {
            topBar()
            // weight(1f, fill = true) gives this column all height left after both bars, so a long
            // description scrolls inside the LazyColumn instead of pushing the bottom bar off
            // screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = true)
            ) {
                editorContent()
            }
            bottomBar()
        }

        // Any non-empty text counts, whitespace included, and prefilled edit values count too, so
        // editing an existing magazine with a title asks before leaving even when nothing was
        // changed.
        val hasChanges = viewModel.titleInput.text.isNotEmpty()
            || viewModel.descriptionInput.text.isNotEmpty()

        // Ask before leaving with unsaved input
        BackHandler(enabled = hasChanges) {
            // When hasChanges is false the handler is disabled and back falls through to the
            // activity's default behaviour.
            showDiscardConfirmation()
        }
    }

    @Composable
    private fun topBar() {
        val context = LocalContext.current

        // isBlank makes a whitespace-only title invalid: with a title of "  ", save stays disabled
        // while the close button still asks for confirmation.
        val titleInputValid = !viewModel.titleInput.text.isBlank()
        // While saving is true both buttons are disabled, so neither a second save nor closing the
        // screen can start.
        val saving = viewModel.saving

        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
        ) {
            // Repeats the hasChanges test from Content: with both fields empty it finishes at
            // once, otherwise it asks first.
            flIconButtonVector(imageVector = Icons.Filled.Close, onClick = {
                if (viewModel.titleInput.text.isNotEmpty()
                    || viewModel.descriptionInput.text.isNotEmpty()
                ) {
                    showDiscardConfirmation()
                } else {
                    activity.finish()
                }
            }, tint = colorResource(com.flipboard.ui.core.R.color.text_primary), enabled = !saving)
            flIconButtonVector(imageVector = Icons.Filled.Check, onClick = {
                createOnMainThread()
            }, tint = colorResource(com.flipboard.ui.core.R.color.text_primary), enabled = (titleInputValid && !saving))
        }
    }

    /**
     * The positive button finishes without calling setResult, so the caller receives Android's
     * default RESULT_CANCELED; the negative button only dismisses the dialog.
     */
    private fun showDiscardConfirmation() {
        AlertDialogBuilder(activity)
            .setTitleResource(flipboard.core.R.string.magazine_editing_discard_changes_prompt)
            .setMessageResource(flipboard.core.R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(flipboard.core.R.string.verify_email_data_loss_confirm_button) { _, _ ->
                activity.finish()
            }
            .setNegativeButton(flipboard.core.R.string.cancel_button) { _, _ -> }
            .show()
    }

    @Composable
    private fun editorContent() {
        // Read again on every recomposition and passed to both the avatar row and the title field.
        val imageUrl = viewModel.getAuthorAvatarUrl()

        // Remembered so the same requesters survive recomposition; titleField is attached by
        // titleInput and triggered by a click on the byline.
        val imageRequester = remember { FocusRequester() }
        val titleField = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current

        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            item {
                ClickableImage(imageUrl, imageRequester, titleField, viewModel)
            }

            item {
                Divider(
                    modifier = Modifier.height(1.dp).fillMaxWidth(),
                    color = colorResource(com.flipboard.ui.core.R.color.border_primary)
                )
            }

            item {
                Column {
                    titleInput(imageUrl, titleField)
                    descriptionInput(keyboardController)
                }
            }
        }
        // Keyed on Unit, so it runs once when the editor first enters composition, giving initial
        // focus to the byline column rather than to a text field.
        LaunchedEffect(Unit) {
            launch {
                imageRequester.requestFocus()
            }
        }
    }

    @Composable
    private fun bottomBar() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // The whole row is clickable and flips the flag, so tapping the label toggles privacy
            // as well as tapping the switch.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.run {
                    fillMaxWidth()
                        .clickable { viewModel.privateVisibility = !viewModel.privateVisibility }
                }
            ) {
                Text(
                    text = stringResource(flipboard.core.R.string.magazine_private),
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                    style = TextStyles.ReadingStyles.getSmallCaptionStyle(),
                )

                // The switch writes the new value it reports, while the row click inverts the
                // current one; both update the same view-model flag.
                Switch(
                    checked = viewModel.privateVisibility,
                    onCheckedChange = { viewModel.privateVisibility = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(
                            flipboard.core.R.color.brand_red))
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            Divider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp)

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = stringResource(flipboard.core.R.string.magazine_creation_hint),
                color = colorResource(com.flipboard.ui.core.R.color.text_tertiary),
                style = TextStyles.ReadingStyles.getSubtitleStyle()
            )
        }
    }

    @Composable
    private fun ClickableImage(imageUrl: String?, imageRequester: FocusRequester, titleField: FocusRequester, viewModel: ZenreNorViewModel) {
        // Fetched once for the byline; the avatar below calls getAuthorDisplayName(false) again
        // for its own name.
        val authorName = viewModel.getAuthorDisplayName(false)
        // Made focusable so it can take the initial focus; a click moves focus to the title field
        // instead of keeping it here.
        Column(
            modifier = Modifier
                .focusRequester(imageRequester)
                .focusable()
                .clickable { titleField.requestFocus() }
                .padding(vertical = 12.dp)
        ) {
            Row(modifier = Modifier
                .padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                ImageViews.UserAvatar(size = 32.dp,
                    name = viewModel.getAuthorDisplayName(false),
                    url = imageUrl)
            }

                Spacer(modifier = Modifier.height(16.dp))
                val name = authorName
                // Formats the byline string resource with the author's name as its argument.
                val byLineTemplate = stringResource(flipboard.core.R.string.toc_magazine_byline, name)
                // highlight the author's name inside the byline
                val annotatedString = run {
                    // Finds the first occurrence of the name; if it is absent start is -1 and no
                    // span is added. An empty name gives start 0 and end 0, a zero-length span.
                    val start = byLineTemplate.indexOf(name, startIndex = 0, ignoreCase = false)
                    val end = start + name.length
                    // Example: a formatted byline "By Ana" with name "Ana" gives start 3 and end
                    // 6, so "Ana" is drawn in the primary colour and the rest in the tertiary
                    // colour passed to Text.
                    AnnotatedString(text = byLineTemplate,
                        spanStyles = if (start < 0) emptyList() else listOf(AnnotatedString.Range(
                            item = SpanStyle(
                                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary)),
                            start = start,
                            end = end)))
                }

                Row(modifier = Modifier
                    .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(text = annotatedString,
                        style = TextStyles.ListStyles.listItemStyle,
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary))
                }
        }
    }

    @Composable
    private fun titleInput(imageUrl: String?, nameFocusRequester: FocusRequester) {
                // Attaches the requester passed in from editorContent, which the byline click uses
                // to focus this field.
                val focusRequester = Modifier.focusRequester(nameFocusRequester)
                // Enter moves focus on to the description field
                val handleKeyEvent = remember {
                    {keyEvent: KeyEvent ->
                        var handled = false
                        // Key type is not checked, so both the down and the up event of Enter
                        // match; each requests focus and is consumed.
                        if((keyEvent.nativeKeyEvent.keyCode == KEYCODE_ENTER)) {
                            descriptionFocusRequester.requestFocus()
                            handled = true
                        }
                        handled}
                }
                // Transparent background and indicators make the field look like plain text; the
                // value is owned by the view model and written back on every change.
                TextField(colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
                    backgroundColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent),
                    value = viewModel.titleInput,
                    onValueChange = {viewModel.titleInput = it},
                    modifier = focusRequester
                        .onKeyEvent(handleKeyEvent),

                    textStyle = TextStyles.ReadingStyles.titleLargeStyle,

                    placeholder = {Text(text = "Magazine Name",
                        style = TextStyles.ListStyles.listItemStyle)},

                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next),

                    keyboardActions = KeyboardActions(
                        onNext = {
                            descriptionFocusRequester.requestFocus()
                        }
                    ),

                    singleLine = true)
    }

    @Composable
    private fun descriptionInput(keyboardController: SoftwareKeyboardController?) {
                // Attaches the shared field requester that the title field's Enter handler and
                // Next action target.
                val focusRequester = Modifier.focusRequester(descriptionFocusRequester)
                // Enter hides the keyboard
                val handleKeyEvent: (KeyEvent) -> Boolean = {keyEvent: KeyEvent ->
                    var handled = false
                    if((keyEvent.nativeKeyEvent.keyCode == KEYCODE_ENTER)) {
                        // With no keyboard controller nothing is hidden, but Enter is still
                        // consumed, so a hardware Enter never inserts a newline into this
                        // multi-line field.
                        keyboardController?.hide()
                        handled = true
                    }
                    handled
                }
                // Multi-line up to maxLines = 20; the soft keyboard's Done action hides the
                // keyboard instead of adding a line.
                TextField(colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
                    backgroundColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent),
                    value = viewModel.descriptionInput,
                    onValueChange = {viewModel.descriptionInput = it},
                    modifier = focusRequester
                        .onKeyEvent(handleKeyEvent),

                    textStyle = TextStyles.CaptionStyles.captionStyle,

                    placeholder = {Text(text = "Magazine Description",
                        style = TextStyles.ListStyles.listItemStyle)},

                    keyboardOptions = KeyboardOptions(
                        autoCorrect = false,
                        imeAction = ImeAction.Done),

                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                        },
                    ),

                    maxLines = 20)
    }

    /**
     * Everything after the tap happens in the callback, so the screen reacts only when save
     * invokes it.
     */
    private fun createOnMainThread() = viewModel.save(UploadResultCallback(activity, this))

    /**
     * An inner class so it can read viewModel directly; presenter is the same instance that
     * createOnMainThread passes as this.
     */
    private inner class UploadResultCallback(private val context: Context, private val presenter: CreateMagazinePresenter) : (Magazine?, Throwable?) -> Unit {

        override fun invoke(magazine: Magazine?, error: Throwable?) {
            // An error takes priority over a magazine and only shows a toast, leaving the screen
            // open; if both arguments are null nothing happens.
            if (error != null) {
                AndroidUtils.showLongToast(context, flipboard.core.R.string.compose_upload_failed_title)
            } else if (magazine != null) {
                val intent = Intent()
                // These two extras are the whole result; add_to_home echoes the flag create read
                // from the launching intent.
                intent.putExtra("magazine_id", magazine.remoteid)
                intent.putExtra(("add_to_home"), viewModel.shouldFollow)
                // The result must be set before finish for the caller to receive it.
                presenter.activity.setResult(Activity.RESULT_OK, intent)
                presenter.activity.finish()
            }
        }
    }

    companion object {

        /**
         * Every call writes the title input and privacy flag from the intent, overwriting whatever
         * the view model already held; the description is written only when editing.
         */
        fun create(activity: ComponentActivity, intent: Intent): CreateMagazinePresenter {
            val presenter = CreateMagazinePresenter(activity)
            presenter.viewModel = ViewModelProvider(activity).get(ZenreNorViewModel::class.java)

            // moduleName comes from the nav-from extra and is reported again in the usage event
            // below.
            presenter.viewModel.moduleName = intent.getNavFromExtra()

            // Editing an existing magazine: start from its current values
            val magazineId = intent.getStringExtra("magazine_id")
            // Edit mode is chosen only by a magazine_id extra. If the user has no magazine with
            // that id, title and description start empty and privateVisibility becomes !(false) =
            // true.
            if (magazineId != null) {
                val magazine = FlipboardManager.instance.currentUser
                    .findMagazineByRemoteId(magazineId)
                presenter.viewModel.magazine = magazine
                val title = magazine?.title ?: ""
                // Placing the selection at the text length puts the cursor after the existing
                // text, e.g. "Travel" gives TextRange(6).
                presenter.viewModel.titleInput = TextFieldValue(
                    text = title,
                    selection = TextRange(title.length),
                )
                val description = magazine?.description ?: ""
                presenter.viewModel.descriptionInput = TextFieldValue(
                    text = description,
                    selection = TextRange(description.length),
                )
                // A found visible magazine gives false (public); a hidden one gives true.
                presenter.viewModel.privateVisibility = !(magazine?.isMagazineVisible() ?: false)
            } else {
                // A new magazine may start private and with a title the caller suggests
                val initialTitle = intent.getStringExtra("initial_title") ?: ""
                presenter.viewModel.titleInput = TextFieldValue(
                    text = initialTitle,
                    selection = TextRange(initialTitle.length),
                )
                // Only createMagazineIntent writes is_private; any other intent that reaches this
                // branch starts public.
                presenter.viewModel.privateVisibility = intent.getBooleanExtra("is_private", false)
            }

            // Without section_id, originName and section keep whatever values the view model
            // already had.
            val sectionId = intent.getStringExtra("section_id")
            if (sectionId != null) {
                presenter.viewModel.originName = sectionId
                presenter.viewModel.section = FlipboardManager.instance.currentUser.findSection(sectionId)
            }
            presenter.viewModel.eventData = AndroidUtils.getSerializableExtra<UsageEvent.MethodEventData>(
                intent, "nav_method")

            // Only newCreateIntent writes add_to_home, so edit and createMagazineIntent launches
            // start with shouldFollow false, and the result reports false.
            presenter.viewModel.shouldFollow = intent.getBooleanExtra("add_to_home", false)

            val eventSubType = presenter.viewModel.originName
            // Submitted on each call, including edit mode, with the origin name as the subtype.
            MagazineUsage.submitMagazineCreateEvent(eventSubType, null, presenter.viewModel.moduleName)

            return presenter
        }

        /**
         * A null sectionId is stored as a null string extra, so create's getStringExtra returns
         * null and skips the section lookup.
         */
        fun newCreateIntent(context: Context, addToHome: Boolean, navFrom: String, sectionId: String?): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            intent.putNavFromExtra(navFrom)
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("section_id", sectionId)
            return intent
        }

        /** A new magazine, private or not, whose title starts as [initialTitle]. */
        fun createMagazineIntent(context: Context, isPrivate: Boolean, navFrom: String, initialTitle: String?): Intent {
            // No magazine_id is written, so create takes the new-magazine branch; a null
            // initialTitle falls back to an empty title there.
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            intent.putNavFromExtra(navFrom)
            intent.putExtra("is_private", isPrivate)
            intent.putExtra("initial_title", initialTitle)
            return intent
        }

        /**
         * Writes both ids so create takes the edit branch and looks up the section; the navMethod
         * is stored as a serializable extra that create reads back as eventData.
         */
        fun newEditIntent(
            context: Context,
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
        ): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            intent.putNavFromExtra(navFrom)
            intent.putExtra("section_id", section.remoteId)
            intent.putExtra("magazine_id", magazine.remoteid)
            intent.putExtra("nav_method", navMethod)
            return intent
        }
    }
}

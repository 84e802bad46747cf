package app.zenrenor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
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

import g0.a
import h0.a

import kotlinx.coroutines.launch

import dialog.AlertDialogBuilder

import app.support.IntentExtras

import app.util2.AndroidUtils

import typography.TextStyles

import button.flIconButtonVector

class CreateMagazinePresenter(private val activity: ComponentActivity) : Presenter {

    private lateinit var viewModel: ZenreNorViewModel
    override fun getLifecycleObserver() = null

    override fun applyEnterAnimation(activity: Activity, animate: Boolean) {
        super.applyEnterAnimation(activity, animate)
    }

    override fun applyExitAnimation(activity: Activity, animate: Boolean) {
        super.applyExitAnimation(activity, animate)
    }

    override fun isFullscreen() = super.isFullscreen()

    @Composable
    override fun content() {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorResource(com.flipboard.ui.core.R.color.surface_secondary))
        ) {
            topBar()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = true)
            ) {
                editorContent()
            }
            bottomBar()
        }

        val hasChanges = viewModel.titleInput.text.isNotEmpty()
            || viewModel.descriptionInput.text.isNotEmpty()

        // Ask before leaving with unsaved input
        BackHandler(enabled = hasChanges) {
            showDiscardConfirmation()
        }
    }

    @Composable
    private fun topBar() {
        val context = LocalContext.current

        val titleInputValid = !viewModel.titleInput.text.isBlank()
        val saving = viewModel.saving

        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
        ) {
            flIconButtonVector(imageVector = f0.a_2.b_2.a, onClick = {
                if (viewModel.titleInput.text.isNotEmpty()
                    || viewModel.descriptionInput.text.isNotEmpty()
                ) {
                    showDiscardConfirmation()
                } else {
                    activity.finish()
                }
            }, tint = colorResource(com.flipboard.ui.core.R.color.text_primary), enabled = !saving)
            flIconButtonVector(imageVector = f0.a_2.a_3.a, onClick = {
                viewModel.save { success ->
                    if (success) {
                        activity.finish()
                    } else {
                        Toast.makeText(context, flipboard.core.R.string.magazine_edit_save_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }, tint = colorResource(com.flipboard.ui.core.R.color.text_primary), enabled = (titleInputValid && !saving))
        }
    }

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
        val imageUrl = viewModel.getImageUrl()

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

    companion object {

        fun create(activity: ComponentActivity, intent: Intent): CreateMagazinePresenter {
            val presenter = CreateMagazinePresenter(activity)
            presenter.viewModel = ViewModelProvider(activity).get(ZenreNorViewModel::class.java)

            presenter.viewModel.moduleName = IntentExtras.getNavFromExtra(intent)

            // Editing an existing magazine: start from its current values
            val magazineId = intent.getStringExtra("magazine_id")
            if (magazineId != null) {
                val magazine = FlipboardManager.instance.currentUser
                    .findMagazine(magazineId)
                presenter.viewModel.magazine = magazine
                val title = magazine?.title ?: ""
                presenter.viewModel.titleInput = TextFieldValue(
                    text = title,
                    selection = TextRange(title.length),
                )
                val description = magazine?.description ?: ""
                presenter.viewModel.descriptionInput = TextFieldValue(
                    text = description,
                    selection = TextRange(description.length),
                )
                presenter.viewModel.privateVisibility = !(magazine?.isMagazineVisible() ?: false)
            }

            val sectionId = intent.getStringExtra("section_id")
            if (sectionId != null) {
                presenter.viewModel.originName = sectionId
                presenter.viewModel.section = FlipboardManager.instance.currentUser.findSection(sectionId)
            }
            presenter.viewModel.eventData = AndroidUtils.getSerializableExtra<UsageEvent.MethodEventData>(
                intent, "nav_method")

            presenter.viewModel.shouldFollow = intent.getBooleanExtra("add_to_home", false)

            val eventSubType = presenter.viewModel.originName
            MagazineUsage.submitMagazineCreateEvent(eventSubType, null, presenter.viewModel.moduleName)

            return presenter
        }

        fun newCreateIntent(context: Context, addToHome: Boolean, navFrom: String, sectionId: String?): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            IntentExtras.putNavFrom(intent, navFrom)
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("section_id", sectionId)
            return intent
        }

        fun newEditIntent(
            context: Context,
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
        ): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            IntentExtras.putNavFrom(intent, navFrom)
            intent.putExtra("section_id", section.getRemoteId())
            intent.putExtra("magazine_id", magazine.remoteid)
            intent.putExtra("nav_method", navMethod)
            return intent
        }
    }
}

/*
 * Shows a magazine's info sheet as a Compose screen inside a Hilt fragment, driven by a
 * fragment-scoped view model. Callers create it through newInstance, which hands over the Section
 * directly and also stores its remote id in the arguments, so onCreate can find the section again
 * when the fragment is recreated. Each view-model flow is collected into Compose state, and the
 * list rows are built as function objects that reach back into the dialog through the companion's
 * static getters. Edit results come back through an activity-result launcher that refreshes the
 * view model. Two confirmation dialogs open while the view model's isSaving or isRefreshing flags
 * are set.
 */
package flipboard.gui

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import app.compose.renderComposable
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The magazine info sheet: title, cover, curator and contributors, the follow and notification
 * switches, and for the owner the edit/delete actions and contributor management. Opened from a
 * magazine's section page (behind the magazine-info Labs flag).
 */
class MagazineInfoDialog : HiltFragment() {

    private val viewModel: MagazineInfoViewModel by viewModels()

    /**
     * Only set by newInstance on a fresh instance, so it is null after the fragment is recreated
     * until onCreate looks the section up again.
     */
    private var section: Section? = null

    // Editing the magazine's details comes back here: show what was saved
    private val editMagazineLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code and data are ignored, so a cancelled edit refreshes too.
        viewModel.refreshMagazine()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The in-memory section wins. Without it, the remote id from the arguments is looked up
        // among the current user's sections.
        val magazine = section
            ?: arguments?.getString(ARG_SECTION_ID)?.let { FlipboardManager.instance.currentUser.getSectionByRemoteId(it) }
        // With no section, the sheet closes at once. The state-loss variant does not throw if the
        // fragment's state is already saved.
        if (magazine == null) {
            dismissAllowingStateLoss()
            return
        }
        section = magazine
        // Only on first creation, because the view model kept by viewModels() already holds the
        // section after recreation.
        if (savedInstanceState == null) {
            viewModel.setSection(magazine)
        }
    }

    override val content: @Composable () -> Unit = { DialogContent() }

    @Composable
    private fun DialogContent() {
        // Renders nothing when onCreate found no section.
        val magazine = section ?: return
        val title by viewModel.title.collectAsState()
        val imageUrl by viewModel.imageUrl.collectAsState()
        val description by viewModel.description.collectAsState()
        val followState by viewModel.followState.collectAsState()
        val inviteState by viewModel.inviteState.collectAsState()
        val commentaries by viewModel.commentaries.collectAsState()
        val currentUserCommentary by viewModel.currentUserCommentary.collectAsState()
        val author by viewModel.author.collectAsState()
        val isOwner by viewModel.isOwner.collectAsState()
        // Lives only in this composition, not in the view model, and the list builder reads and
        // writes it.
        val contributorToggleState = remember { mutableStateOf(false) }
        Column(
            Modifier
                .fillMaxSize()
                .background(colorResource(com.flipboard.ui.core.R.color.surface_primary))
        ) {
            TopBar(
                action = followState,
                onBack = { dismiss() },
                onAction = { onFollowAction(magazine, followState) },
            )
            InfoHeader(title, author, isOwner, commentaries, currentUserCommentary, imageUrl)
            LazyColumn(
                modifier = Modifier.padding(horizontal = 16.dp),
                content = CommentListBuilder(
                    description,
                    followState,
                    author,
                    commentaries,
                    this@MagazineInfoDialog,
                    viewModel.notificationsEnabled,
                    inviteState,
                    contributorToggleState,
                ),
            )
        }
        if (viewModel.isSaving) {
            displayConfirmRemoveContributorDialog()
        }
        if (viewModel.isRefreshing) {
            displayConfirmLeaveMagazineDialog(title)
        }
    }

    /**
     * Follow subscribes and Unfollow unfollows. Any other state returns before setSection, so
     * nothing is reloaded.
     */
    private fun onFollowAction(magazine: Section, followState: MagazineInfoViewModel.FollowState) {
        when (followState) {
            MagazineInfoViewModel.FollowState.Follow -> viewModel.subscribeToMagazine(magazine)
            MagazineInfoViewModel.FollowState.Unfollow -> viewModel.unfollowSection(magazine)
            else -> return
        }
        viewModel.setSection(magazine)
    }

    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        // Shared by cancel, outside taps and confirm: clears the selected commentary and then
        // closes the dialog.
        val onDismiss = {
            ClearSelectedCommentaryAction(this).invoke()
            DismissRemoveDialogAction(this).invoke()
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { MagazineInfoDialogComposables.areYouSureTextContent() },
            text = { RemoveContributorDialogContent(this).invoke(currentComposer, 0) },
            confirmButton = {
                TextButton(onClick = {
                    ConfirmRemoveContributorAction(this).invoke()
                    onDismiss()
                }) { Text(stringResource(R.string.remove_button)) }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel_button)) }
            },
        )
    }

    @Composable
    private fun displayConfirmLeaveMagazineDialog(title: String) {
        // The same action object serves as the dismiss request, the cancel button and the step
        // after confirming.
        val onDismiss = DismissLeaveDialogAction(this)
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { MagazineInfoDialogComposables.areYouSureDialogContent() },
            text = { LeaveDialogContent(title).invoke(currentComposer, 0) },
            confirmButton = {
                TextButton(onClick = {
                    ConfirmLeaveAction(this).invoke()
                    onDismiss()
                }) { Text(stringResource(R.string.magazine_info_leave_contributors)) }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel_button)) }
            },
        )
    }

    /** The description under the header. */
    internal class TitleItem(private val description: String) : Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
            // Each of these item classes is a LazyColumn item body that renders its Compose
            // content through the composer it is handed.
            composer.renderComposable { InfoDescription(description) }
        }
    }

    /** The owner's edit and delete buttons. */
    internal class ActionButtonsItem(private val dialog: MagazineInfoDialog) : Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
            composer.renderComposable {
                OwnerActions(
                    onEdit = {
                        (dialog.activity as? FlipboardActivity)?.let { activity ->
                            getViewModelFrom(dialog).openMagazine(activity, getSection(dialog), dialog.editMagazineLauncher)
                        }
                    },
                    onDelete = {
                        (dialog.activity as? FlipboardActivity)?.let { activity ->
                            getViewModelFrom(dialog).logMagazineView(activity, getSection(dialog))
                        }
                    },
                )
            }
        }
    }

    /** The switch for notifications of new items in the magazine. */
    internal class ToggleItem(
        private val notificationsState: MutableState<Boolean>,
        private val dialog: MagazineInfoDialog,
    ) : Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
            composer.renderComposable {
                // The switch shows the current state value, but a change goes only to the view
                // model and is not written into that state here.
                NotificationsSection(FilterToggles.isOn(notificationsState)) { enabled ->
                    getViewModelFrom(dialog).onNotificationsToggleChanged(enabled)
                }
            }
        }
    }

    companion object {
        private const val ARG_SECTION_ID = "magazine_info_section_id"

        @JvmStatic
        fun newInstance(section: Section): MagazineInfoDialog = MagazineInfoDialog().apply {
            this.section = section
            arguments = Bundle().apply { putString(ARG_SECTION_ID, section.remoteId) }
        }

        @JvmStatic
        fun getViewModelFrom(dialog: MagazineInfoDialog): MagazineInfoViewModel = dialog.viewModel

        /**
         * Throws IllegalArgumentException if onCreate never set the section.
         */
        @JvmStatic
        fun getSection(dialog: MagazineInfoDialog): Section = requireNotNull(dialog.section)

        /** Opens a section (a contributor's profile) from the sheet. */
        @JvmStatic
        fun openSectionLinkFrom(dialog: MagazineInfoDialog, link: ValidSectionLink?) {
            // Does nothing when the fragment is detached or the link is null.
            val context = dialog.context ?: return
            link ?: return
            dialog.viewModel.openSectionLink(context, link, "magazine_view")
        }
    }
}

/** Reads and writes the on/off states of the sheet's switches. */
internal object FilterToggles {
    fun isOn(state: MutableState<Boolean>): Boolean = state.value

    fun setOn(state: MutableState<Boolean>, on: Boolean) {
        state.value = on
    }
}

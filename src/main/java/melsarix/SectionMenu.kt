/*
 * Builds the action-sheet entries for a section: add it to or remove it from the home favorites,
 * and delete it when it is a board or a magazine authored by the current user. Every entry calls
 * onSelect first, then hands the work to MagazineActions or BoardActions together with navMethod
 * and navFrom. Removal waits for confirmation in an AlertDialogFragment, while adding runs at
 * once. placeholderColors is shared with StoryboardGridView for tile tinting.
 */
package melsarix

import ads.BoardActions
import ads.MagazineActions
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OptionsMenu
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionMenu {
    /**
     * These are color resource ids, not color values; callers index them modulo the array size.
     */
    val placeholderColors =
        intArrayOf(
            R.color.toc_tile_placeholder_1,
            R.color.toc_tile_placeholder_2,
            R.color.toc_tile_placeholder_3,
            R.color.toc_tile_placeholder_4
        )

    fun showMenu(
        presenter: OptionsMenu,
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showDelete: Boolean = true,
        showRemove: Boolean = true,
        onSelect: () -> Unit = {}
    ): Unit {
        // A favorite can only be removed and a non-favorite only added, so at most one home entry
        // appears.
        if (FavoritesManager.containsSection(section)) {
            // With showRemove false, a section that is already a favorite gets no home entry at
            // all.
            if (showRemove) {
                val removeTitle = flipboardActivity.getString(R.string.action_sheet_remove_from_home)
                presenter.addItemWithTitle(
                    removeTitle
                ) {
                    onSelect()
                    val confirmDialog = AlertDialogFragment()
                    confirmDialog.setTitle(
                        flipboardActivity.getString(R.string.action_sheet_remove_from_home)
                    )
                    confirmDialog.setPositiveButton(R.string.remove_button)
                    confirmDialog.setNegativeButton(R.string.cancel_button)
                    confirmDialog.setCallback(
                        object : DialogCallback() {
                            // Only the positive button starts the removal; the negative button
                            // adds no action of its own here.
                            override fun onPositiveClick(dialog: DialogFragment) {
                                // The observable from removeFavorite is passed to
                                // performMagazineRequestDefaults with the remove_from_home event
                                // type.
                                val observable = FavoritesManager.removeFavorite(section, navFrom)
                                MagazineActions.performMagazineRequestDefaults(
                                    observable,
                                    flipboardActivity,
                                    navFrom,
                                    section,
                                    UsageEvent.EventDataType.remove_from_home,
                                    navMethod,
                                    navFrom
                                )
                            }
                        }
                    )
                    confirmDialog.show(flipboardActivity, "remove_from_home")
                }
            }
        } else if (!section.isThanksFeed) {
            // Thanks feeds are never offered this entry, and adding skips any confirmation dialog.
            presenter.addItem(R.string.action_sheet_add_to_home) {
                onSelect()
                val observable = FavoritesManager.addFavorite(section, navFrom)
                MagazineActions.performMagazineRequestDefaults(
                    observable,
                    flipboardActivity,
                    navFrom,
                    section,
                    UsageEvent.EventDataType.add_to_home,
                    navMethod,
                    navFrom
                )
            }
        }

        // Boards are always deletable here. Other sections also need the magazine found through
        // meta.magazineTarget to have the current user's id as its author's userid.
        if (showDelete &&
            (
                section.isBoardFeed ||
                    FlipboardManager.instance.currentUser
                        .findMagazineByTarget(section.meta.magazineTarget)
                        ?.author?.userid
                        .equals(FlipboardManager.instance.currentUser.userId)
                )
        ) {

            /*
             * Delete magazine or board
             */
            val deleteMagString = flipboardActivity.getString(R.string.action_sheet_delete_section)
            presenter.addItemWithTitle(
                deleteMagString
            ) {
                onSelect()
                // The board test is repeated to pick the path. Boards go to BoardActions with
                // their boardId; everything else goes to
                // MagazineActions.showDeleteMagazineDialogDefaults.
                if (section.isBoardFeed) {
                    BoardActions.deleteBoard(
                        section,
                        flipboardActivity,
                        section.boardId,
                        navMethod,
                        navFrom
                    )
                } else {
                    MagazineActions.showDeleteMagazineDialogDefaults(
                        flipboardActivity,
                        section,
                        navMethod,
                        navFrom
                    )
               }
            }
        }
    }

}

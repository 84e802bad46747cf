package flipboard.gui.board

import android.view.ViewGroup

import ads.MagazineActions

import dialogs.AlertDialogFragment
import dialog.DialogCallback

import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
import reactive.bind
import lifecycle.viewLifecycle

import app.util.observeOnComputation
import app.util.subscribeOnIoThread

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import flipboard.core.R
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * A reorder sheet for the sections in the home carousel. Sections can be removed from the carousel
 * through [FavoritesManager].
 */
internal class FavoritesReorderSheet
internal constructor(fragmentManager: FragmentManager,
                     itemsToReorder: List<Section>?,
                     optOutsToReorder: List<Section>?) : ReorderSheet(fragmentManager, itemsToReorder, optOutsToReorder) {

    override val overflowMenuId = R.menu.follow_carousel_reorder_overflow
    override val addItemMenuId = R.menu.section_list_item_add_popupmenu
    override val positiveButtonTextId = R.string.accessibility_action_done

    override fun getInitialAdapter(items: MutableList<Section>, optOuts: MutableList<Section>): ReorderAdapter {
        return FavoritesReorderAdapter(this, items, optOuts, listOf(ReorderCategory("carousel", "Home carousel")))
    }

    /**
     * Adapter for follow carousel reordering.
     *
     *
     * Removal confirmations are handled by nested dialog callbacks.
     */
    private class FavoritesReorderAdapter internal constructor(private val sheet: FavoritesReorderSheet,
                                                               items: MutableList<Section>,
                                                               optOuts: MutableList<Section>,
                                                               categories: List<ReorderCategory>) : ReorderAdapter(sheet, items, optOuts, categories) {

        override fun generateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ReorderItemViewHolder(parent)
        }

        /**
         * Remove an item from the home carousel through [FavoritesManager]
         */
        private inner class ReorderItemViewHolder internal constructor(parent: ViewGroup) : ReorderAdapter.ReorderItemViewHolder(parent) {

            override fun onRemoveItemClicked(section: Section) {
                val dialogFragment = AlertDialogFragment()
                dialogFragment.title = itemView.resources.getString(R.string.remove_from_home_dialog_title)
                dialogFragment.message = itemView.resources.getString(R.string.remove_from_home_dialog_text)
                dialogFragment.setPositiveButton(R.string.remove)
                dialogFragment.setDialogCallback(RemoveFromHomeDialogAction(section))
                dialogFragment.show(sheet.activity, section.sidItem?.title)
            }

            inner class RemoveFromHomeDialogAction(private val section: Section) : DialogCallback() {

                override fun onConfirm(dialog: DialogFragment) {
                    FavoritesManager.removeFavorite(section, "carousel")
                            .subscribeOnIoThread().observeOnComputation()
                            .bind(viewLifecycle(itemView))
                            .onSuccess(RemoveFromHomeSuccess())
                            .onError(RemoveFromHomeError())
                            .subscribeWith(DisposableObserver<FavoritesAndOptOuts>())
                }

                internal inner class RemoveFromHomeSuccess : Consumer<FavoritesAndOptOuts> {
                    override fun accept(value: FavoritesAndOptOuts) {
                        val (favoritesList, optOutsList) = value
                        MagazineActions.logEditEvent(section, UsageEvent.EventDataType.remove_from_home, sheet.methodEventData, "edit_home", 1)
                        sheet.updateLists(favoritesList, optOutsList)
                        if (sheet.dismissOnRemove) {
                            sheet.onDismiss?.invoke()
                            sheet.dialog.dismiss()
                        }
                    }
                }

                internal inner class RemoveFromHomeError : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        MagazineActions.logEditEvent(section, UsageEvent.EventDataType.remove_from_home, sheet.methodEventData, "edit_home", 0)
                    }
                }

            }
        }
    }

    /**
     * Report a failed update to the user
     */
    private class RemoveFromHomeErrorObserver internal constructor(private val sheet: FavoritesReorderSheet) : DisposableObserver<FavoritesAndOptOuts>() {

        override fun onError(e: Throwable) {
            e.printStackTrace()
            AlertDialogFragment().apply {
                setTitle(R.string.compose_upload_failed_title)
                setMessage(R.string.please_try_again_later)
                show(sheet.activity, "error")
            }
        }

    }
}

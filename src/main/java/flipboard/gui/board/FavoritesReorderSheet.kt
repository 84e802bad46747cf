/*
 * Shows the user's home favorites in a bottom sheet where they can be dragged into a new order,
 * removed from home, hidden or unhidden. Construction inflates the view, listens to
 * FavoritesManager for Loaded events and starts one fetch; both paths feed updateItems, which
 * rebuilds the flat items list that ReorderAdapter draws. Dragging first moves rows in that local
 * list, and on drop the move is sent to FavoritesManager using indexes counted among movable
 * favorites only. show() must run before anything touches dialog, which personalize, delete and
 * remove results use to close the sheet.
 */
package flipboard.gui.board

import android.app.Dialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.BoardActions
import ads.FavoritesReorderItemView
import app.ads2.ActionTracker
import dialogs.AlertDialogFragment
import dialogs.ProgressDialogFragment
import rx.DisposableObserver
import rx.bindToActivity
import rx.bindToView
import rx.bindTo
import app.usage.UsageEventFactory
import app.util.StringFormatter
import app.util.subscribeOnIoThread
import androidx.fragment.app.DialogFragment
import ads.MagazineActions
import dialog.DialogCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import reorder.ReorderCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OptionsMenu
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader

/**
 * When onItemRemovedDismissListener is given, the sheet switches to a remove-only mode: no drag
 * handles or personalize buttons, and after a successful remove or board delete the listener runs
 * and the sheet closes.
 */
class FavoritesReorderSheet(
    internal val activity: FlipboardActivity,
    internal val navMethod: UsageEvent.MethodEventData,
    internal val onItemRemovedDismissListener: (() -> Unit)? = null) {
    private val view: View =
        LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)

    /**
     * Assigned only in show(); code that dismisses the sheet throws
     * UninitializedPropertyAccessException if show() was never called.
     */
    internal lateinit var dialog: Dialog
    private val countView: TextView = view.findViewById(R.id.favorites_reorder_count)
    private val recyclerView: RecyclerView = view.findViewById(R.id.favorites_reorder_recycler_view)
    /**
     * Flat backing list for the adapter, so adapter positions are indexes into it; it mixes
     * section rows and at most one title row.
     */
    private val items: MutableList<MenuItem2> = mutableListOf()
    private val adapter = ReorderAdapter()

    private val itemTouchHelper: ItemTouchHelper
    /**
     * Set on any drop or remove tap and never reset; it only feeds the success flag of the
     * edit_home event logged on dismiss.
     */
    private var reordered: Boolean = false
    /**
     * Remote ids of hidden sections already logged as viewed, so rebinding a row on scroll or
     * after notifyDataSetChanged logs each hidden section at most once per sheet.
     */
    private val hiddenSectionIds: MutableSet<String> = mutableSetOf()
    internal val hasDismissListener = onItemRemovedDismissListener != null

    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // Keeps the list current when favorites are reloaded elsewhere; events other than Loaded
        // are ignored, and the subscription is tied to the sheet's view.
        FavoritesManager.eventSubject.asObservable()
                .bindToView(view)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { event ->
                    if (event is FavoritesManager.FavoritesEvent.Loaded) {
                        updateItems(event.favoritesAndOptOuts.userFavorites, event.favoritesAndOptOuts.userOptOuts)
                    }
                }
                .subscribe(DisposableObserver())

        // Initial load runs off the main thread; results and failures come back on the main
        // thread, where a failure shows a retry-later alert.
        FavoritesManager
            .fetchFavorites()
            .subscribeOnIoThread()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableObserver<FavoritesAndOptOuts>() {
            override fun onNext(favoritesAndOptOuts: FavoritesAndOptOuts) {
                updateItems(favoritesAndOptOuts.userFavorites, favoritesAndOptOuts.userOptOuts)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                AlertDialogFragment().apply {
                    setMessage(R.string.please_try_again_later)
                    show(activity, "error")
                }
            }
        })

        // Swipe delete is off, which is why onItemSwiped has an empty body.
        val callback = ReorderCallback(adapter, layoutManager, supportsSwipeDelete = false)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Rebuilds the whole list. Example: 3 favorites and 2 opt-outs give 7 rows (cover stories, 3
     * favorites, the hidden header, 2 hidden); with no opt-outs there are 4 rows and no header.
     * Cover stories always lead and count as a favorite.
     */
    internal fun updateItems(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()

        val coverStories = FlipboardManager.instance.currentUser.coverStories
        items.add(MenuItem2.SectionMenuItem(coverStories, isFavorite = true))
        items.addAll(favorites.map { MenuItem2.SectionMenuItem(it, isFavorite = true) })
        if (optOuts.isNotEmpty()) {
            items.add(MenuItem2.TitleItem(R.string.hidden_item_text_hidden))
            items.addAll(optOuts.map { MenuItem2.SectionMenuItem(it, isFavorite = false) })
        }

        // The list was replaced wholesale, so the whole adapter is refreshed rather than single
        // rows.
        adapter.notifyDataSetChanged()

        // The count shows only non-dynamic favorites against the configured maximum; cover stories
        // are not in favorites and are never counted. With 3 favorites of which 1 is a dynamic
        // feed, x is 2.
        countView.text = StringFormatter.format(activity.getString(R.string.x_of_y),
                favorites.count { !it.meta.dynamicFeed }, ConfigSettingStore.config.maxFavoritesCount)
    }

    /**
     * Each call builds a new BottomSheetDialog around the same view and replaces dialog. Dismissal
     * logs edit_home with success 1 if anything was dragged or a remove button was tapped, else 0.
     */
    fun show() {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(view)
        dialog.setOnDismissListener {
            UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section).apply {
                set(UsageEvent.CommonEventData.success, if (reordered) 1 else 0)
                set(UsageEvent.CommonEventData.target_id, navMethod)
            }.submit()
        }
        this.dialog = dialog
        dialog.show()

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .apply { set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet) }
                .submit()
    }

    /**
     * Draws items and receives drag callbacks from ReorderCallback via the Listener interface.
     */
    inner class ReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        ReorderCallback.Listener {

        /**
         * Both favorite and hidden section types share ReorderItemViewHolder; only the header type
         * gets its own holder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_HIDDEN_HEADER -> HiddenHeaderViewHolder(parent)
                else -> ReorderItemViewHolder(parent)
            }
        }

        /**
         * The type checks guard against a holder whose kind does not match the row; a mismatch is
         * simply left unbound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is MenuItem2.SectionMenuItem -> {
                    if (holder is ReorderItemViewHolder) {
                        holder.bind(item.section, item.isFavorite)
                    }
                }
                is MenuItem2.TitleItem -> {
                    if (holder is HiddenHeaderViewHolder) {
                        holder.titleView.setText(item.titleRes)
                    }
                }
            }
        }

        /**
         * Only item rows whose last bind marked them reorderable can be dragged, which excludes
         * cover stories, dynamic feeds, hidden sections and every row in remove-only mode.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder is ReorderAdapter.ReorderItemViewHolder && viewHolder.isReorderable
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Distinct types for favorite and hidden rows keep their recycled views apart even though
         * they use the same holder class.
         */
        override fun getItemViewType(position: Int): Int {
            return when (val item = items[position]) {
                is MenuItem2.TitleItem -> TYPE_HIDDEN_HEADER
                is MenuItem2.SectionMenuItem -> if (item.isFavorite) TYPE_ITEM else TYPE_HIDDEN_ITEM
            }
        }

        override fun onItemSwiped(position: Int) {
        }

        /**
         * Called repeatedly while dragging; it moves only the local list. Example: dragging from 3
         * to 2 removes the item at 3 and reinserts it at 2. FavoritesManager is not told until
         * onItemMoved.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder,
                                targetViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.adapterPosition
            val to = targetViewHolder.adapterPosition
            val item = items.removeAt(from)
            items.add(to, item)
            notifyItemMoved(from, to)
        }

        /**
         * Runs once on drop and shows a blocking progress dialog until the request finishes;
         * doFinally closes it on success or failure.
         */
        override fun onItemMoved(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder, toPosition: Int, toViewHolder: RecyclerView.ViewHolder) {
            val progressDialog = ProgressDialogFragment().apply {
                setMessage(R.string.reordering_process)
                show(activity, "reordering")
            }
            // Marked before the request, so the dismiss event reports success even if the move
            // later fails.
            reordered = true
            // Positions are counted among the movable favorites only (no dynamic feeds, no cover stories)
            FavoritesManager.moveFavorite2(
                items.filterIsInstance<MenuItem2.SectionMenuItem>().filter { !it.section.meta.dynamicFeed && !it.section.isCoverStoriesFeed }.indexOf(items[fromPosition]),
                items.filterIsInstance<MenuItem2.SectionMenuItem>().filter { !it.section.meta.dynamicFeed && !it.section.isCoverStoriesFeed }.indexOf(items[toPosition]))
                .subscribeOnIoThread()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { progressDialog.dismiss() }
                .bindToActivity(activity)
                .subscribe(RemoveFromHomeErrorObserver(this@FavoritesReorderSheet))
        }

        /**
         * isReorderable starts true but every bind recomputes it, so canDrag sees the value from
         * the latest bind.
         */
        internal inner class ReorderItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
            private val reorderItemView = itemView as FavoritesReorderItemView
            var isReorderable: Boolean = false
                private set

            init {
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height))

                isReorderable = true
            }

            /**
             * Sets visibility, text, image and click handlers for one section; the listeners
             * capture this section and isFavorite, so they are replaced on every bind.
             */
            fun bind(section: Section, isFavorite: Boolean) {
                val sectionId = section.remoteId
                // Hidden sections log a display event the first time they are bound in this sheet.
                if (!isFavorite && !hiddenSectionIds.contains(sectionId)) {
                    hiddenSectionIds.add(sectionId)
                    UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display_item, section)
                        .apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed)
                        }.submit()
                }

                // The handle is VISIBLE for draggable rows, GONE in remove-only mode, and
                // otherwise INVISIBLE so it still takes up space and non-draggable rows stay
                // aligned.
                isReorderable = !section.isCoverStoriesFeed && !section.meta.dynamicFeed && isFavorite && !hasDismissListener
                // Cover stories get no remove button, so they cannot be removed from this sheet.
                reorderItemView.removeButton.visibility = if (!section.isCoverStoriesFeed) View.VISIBLE else View.GONE
                reorderItemView.reorderHandleView.visibility = when {
                    isReorderable -> View.VISIBLE
                    hasDismissListener -> View.GONE
                    else -> View.INVISIBLE
                }

                // Personalize controls need a section that shows personalize and is not a root
                // topic board, and they never appear in remove-only mode.
                val shown = section.isPersonalizeShown && !section.isRootTopicBoard && !hasDismissListener
                reorderItemView.titleIconView.visibility = if (shown) View.VISIBLE else View.GONE
                reorderItemView.personalizeButton.visibility = if (shown) View.VISIBLE else View.GONE

                if (isFavorite) {
                    reorderItemView.removeButton.setImageResource(R.drawable.dismiss)
                } else {
                    reorderItemView.removeButton.setImageResource(R.drawable.reorder_add)
                }
                reorderItemView.titleTextView.text = if (section.isTodayDynamic) section.getAuthorName() else section.title
                // Falls back to the configured default magazine image when the section has no TOC
                // image.
                val image = section.tocItem?.availableImage
                if (image != null) {
                    ImageLoader.with(activity).load(image).crop().into(reorderItemView.itemImageView)
                } else {
                    ImageLoader.with(activity).loadUrl(ConfigSettingStore.config.defaultMagazineImageURLString).crop().into(reorderItemView.itemImageView)
                }

                // The sheet is closed before the customize screen opens.
                reorderItemView.personalizeButton.setOnClickListener {
                    dialog.dismiss()
                    BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
                }

                // Branches: a favorite dynamic feed offers hide permanently; a favorite board that
                // is not a root topic board offers remove from home or delete; any other favorite
                // goes straight to the remove confirmation; a hidden dynamic feed is restored at
                // once. A hidden non-dynamic section only sets reordered.
                reorderItemView.removeButton.setOnClickListener { view ->
                    reordered = true

                    if (isFavorite) {
                        if (section.meta.dynamicFeed) {
                            UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter,
                                            section).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
                            }.submit()

                            val actionSheet = OptionsMenu(activity, view)
                            actionSheet.addItem(R.string.hide_permanently) {
                                activity.createProgressBuilder().show()
                                FavoritesManager
                                    .optOutOfCarousel(section)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .bindToView(this@FavoritesReorderSheet.view)
                                    .doFinally { activity.dismissProgressDialog() }
                                    .subscribe(DisposableObserver())

                                UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action,
                                                section).apply {
                                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                                }.submit()
                            }
                            actionSheet.show()
                        } else if (section.isBoardFeed && !section.isRootTopicBoard) {
                            val actionSheet = OptionsMenu(activity, view)
                            actionSheet.addItemWithTitle(activity.getString(R.string.action_sheet_remove_from_home)) {
                                showRemoveOptions(section)
                            }
                            actionSheet.addItemWithTitle(activity.getString(R.string.action_sheet_delete_section)) {
                                // After a confirmed delete the returned lists redraw the sheet; in
                                // remove-only mode the listener then runs and the sheet closes.
                                BoardActions.confirmDeleteBoard(section, activity, section.boardId, navMethod, "edit_home") { favorites, optOuts ->
                                    updateItems(favorites, optOuts)
                                    if (hasDismissListener) {
                                        onItemRemovedDismissListener?.invoke()
                                        dialog.dismiss()
                                    }
                                }
                            }
                            actionSheet.show()
                        } else {
                            showRemoveOptions(section)
                        }
                    } else {
                        if (section.meta.dynamicFeed) {
                            UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action,
                                            section).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_unhide)
                            }.submit()

                            activity.createProgressBuilder().show()
                            FavoritesManager
                                .restoreCarouselFavorite(section)
                                .observeOn(AndroidSchedulers.mainThread())
                                .bindToView(this@FavoritesReorderSheet.view)
                                .doFinally { activity.dismissProgressDialog() }
                                .subscribe(DisposableObserver())
                        }
                    }
                }

                // Starting the drag on ACTION_DOWN lets the handle drag at once without a long
                // press; returning false leaves the touch to other handlers.
                reorderItemView.reorderHandleView.setOnTouchListener { view, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(this)
                    }
                    false
                }
            }

            /**
             * Asks for confirmation; only the positive button runs RemoveFromHomeDialogAction.
             */
            private fun showRemoveOptions(section: Section) {
                AlertDialogFragment().apply {
                    setTitle(ActionTracker.activityFor(itemView).resources.getString(R.string.action_sheet_remove_from_home))
                    setPositiveButtonText(R.string.remove_button)
                    setNegativeButtonText(R.string.cancel_button)
                    setPositiveAction(RemoveFromHomeDialogAction(section, this@ReorderItemViewHolder, this@FavoritesReorderSheet))
                    show(ActionTracker.activityFor(itemView), "remove_from_home")
                }
            }
        }

        /**
         * The header layout's root must be a TextView, since the cast below throws otherwise.
         */
        private inner class HiddenHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.favorites_reorder_hidden_header, parent, false)) {
            val titleView: TextView = itemView as TextView
        }
    }

    /**
     * Removes the section of a confirmed "remove from home" from the home carousel through
     * [FavoritesManager] and shows the new lists.
     */
    internal class RemoveFromHomeDialogAction(
        private val section: Section,
        private val viewHolder: ReorderAdapter.ReorderItemViewHolder,
        private val sheet: FavoritesReorderSheet
    ) : DialogCallback() {

        /**
         * Removes the section from the "carousel" list off the main thread; the request is tied to
         * this row's item view, and both outcomes log a remove_from_home edit event.
         */
        override fun onConfirm(dialog: DialogFragment) {
            FavoritesManager.removeFavorite(section, "carousel")
                    .subscribeOnIoThread().observeOn(AndroidSchedulers.mainThread())
                    .bindTo(viewHolder.itemView)
                    .doOnNext(RemoveFromHomeSuccess())
                    .doOnError(RemoveFromHomeError())
                    .subscribeWith(DisposableObserver<FavoritesAndOptOuts>())
        }

        /**
         * Logs success as 1, redraws with the returned lists, and in remove-only mode runs the
         * listener and closes the sheet.
         */
        internal inner class RemoveFromHomeSuccess : Consumer<FavoritesAndOptOuts> {
            override fun accept(value: FavoritesAndOptOuts) {
                val favoritesList = value.favorites
                val optOutsList = value.optOuts
                MagazineActions.logEditEvent(section, UsageEvent.EventDataType.remove_from_home, sheet.navMethod, "edit_home", 1)
                sheet.updateItems(favoritesList, optOutsList)
                if (sheet.hasDismissListener) {
                    sheet.onItemRemovedDismissListener?.invoke()
                    sheet.dialog.dismiss()
                }
            }
        }

        /**
         * Logs the failed remove as 0; the list is left unchanged.
         */
        internal inner class RemoveFromHomeError : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                MagazineActions.logEditEvent(section, UsageEvent.EventDataType.remove_from_home, sheet.navMethod, "edit_home", 0)
            }
        }
    }

    /**
     * Report a failed update to the user
     */
    private class RemoveFromHomeErrorObserver internal constructor(private val sheet: FavoritesReorderSheet) : DisposableObserver<FavoritesAndOptOuts>() {

        /**
         * Only failures are handled here; on success the list already shows the dragged order from
         * onItemMove.
         */
        override fun onError(e: Throwable) {
            e.printStackTrace()
            AlertDialogFragment().apply {
                setTitle(R.string.compose_upload_failed_title)
                setMessage(R.string.please_try_again_later)
                show(sheet.activity, "error")
            }
        }

    }

    /**
     * View type ids: 1 for the hidden header, 2 for favorite rows, 3 for hidden rows.
     */
    companion object {
        private const val TYPE_ITEM = 2
        private const val TYPE_HIDDEN_ITEM = 3
        private const val TYPE_HIDDEN_HEADER = 1
    }
}

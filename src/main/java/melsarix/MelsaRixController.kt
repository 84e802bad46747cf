/*
 * Fills a vertical grid RecyclerView with magazine tiles, board tiles, header rows and a
 * custom-feed info row, built from the lists given to setMagazines or setMagazinesAndBoards. The
 * private items list is the one model shared by the inner adapter, the span lookup, the menu
 * actions and drag-and-drop, and each change to it is followed by an adapter notification. While
 * the view is attached, section events from the user session remove or re-fetch board tiles on the
 * main thread. Tile taps go to the optional ItemActionListener, the options button opens a
 * per-item menu, and reorders are sent through the account service's moveMagazineAfter.
 */
package melsarix

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.IntentLauncher
import app.ads2.ActionTracker
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.settings.FeatureSettingsFragment
import app.util.StringFormatter
import app.util.subscribeOnIoThread
import ads.BoardActions
import ads.MagazineActions
import draganddrop.DragAndDropCallback
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OptionsMenu
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.bindView
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionSession
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import melsarix.MelsaRixItem.BoardTile
import melsarix.MelsaRixItem.CustomFeedInfoRow
import melsarix.MelsaRixItem.HeaderRow
import melsarix.MelsaRixItem.MagazineTile
import rx.DisposableObserver
import rx.bindTo
/**
 * Class used to manage a RecyclerView using GridLayoutManager
 * to display a grid of magazines and boards
 */
class MelsaRixController(
    private val magazineRecyclerView: RecyclerView,
    /** Whether this controller should allow items to be reordered by drag and drop */
    canReorderItems: Boolean,
    private val hasActionMenu: Boolean,
    private val onBoardRemovedListener: ((Int) -> Unit)?,
) {
    /**
     * Receives tile selections; dispatchItemAction forwards only magazine and board tiles, never
     * header or info rows.
     */
    interface ItemActionListener {
        /**
         * Called when a tile is selected in the grid.
         */
        fun onItemAction(item: MelsaRixItem)
    }

    /**
     * Index i here is adapter position i, so every mutation must be paired with a notify call
     * before the RecyclerView next lays out.
     */
    private val items = mutableListOf<MelsaRixItem>()
    private val adapter: MelsaRixAdapter

    private val activity: FlipboardActivity
    /** True after setMagazinesAndBoards; lets the user's own magazines be moved */
    private var contributorMode = false
    /** Number of boards */
    private var boardCount = 0
    /**
     * Optional; while null, tile taps do nothing.
     */
    private var listener: ItemActionListener? = null

    /**
     * On tablets this is the profile width dimension, otherwise the full display width in pixels.
     */
    private val screenWidth: Int
    /**
     * Used both for the grid span count and as the span given to full-width rows.
     */
    private val columnCount: Int

    init {
        adapter = MelsaRixAdapter()
        activity = ActionTracker.getActivity(magazineRecyclerView)
        val context = magazineRecyclerView.context
        screenWidth = if (FlipboardManager.instance.isTablet) {
            activity.resources.getDimensionPixelSize(R.dimen.profile_width)
        } else {
            activity.resources.displayMetrics.widthPixels
        }
        val minWidth = activity.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        // Integer division drops the remainder, e.g. a width of 1080 px and a minimum tile width
        // of 300 px give 3 columns.
        columnCount = screenWidth / minWidth
        val gridLayoutManager = GridLayoutManager(activity, columnCount, GridLayoutManager.VERTICAL, false)
        magazineRecyclerView.layoutManager = gridLayoutManager

        magazineRecyclerView.addItemDecoration(GridSpacingItemDecoration(context, columnCount))
        magazineRecyclerView.adapter = adapter
        // Header rows (type 0) and the custom-feed info row (type 3) take every column; magazine
        // and board tiles take one, e.g. with 3 columns a header fills a whole row.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = adapter.getItemViewType(position)
                return if (type == 0 || type == 3) {
                    columnCount
                } else 1
            }
        }

        magazineRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Runs on each attach; only SectionSession events pass, and a fetch request
                // removes the matching board tile while an update request re-fetches it.
                UserSession.sectionEvents
                        .filter { it is SectionSession }
                        .map { it as SectionSession }
                        .bindTo(magazineRecyclerView)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext { event ->
                            when (event) {
                                is SectionFetchRequest -> removeBoardTile(event.section)
                                is SectionUpdateRequest -> refreshBoardTile(event.section)
                            }
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })

        // Drag handling is attached only when reordering is allowed; the callback is given the
        // adapter, which implements DragAdapter.
        if (canReorderItems) {
            val dragAndDropCallback = DragAndDropCallback(adapter, gridLayoutManager, true)
            ItemTouchHelper(dragAndDropCallback).attachToRecyclerView(magazineRecyclerView)
        }
    }

    /**
     * Removes the first board tile whose remoteid equals the section's remoteId; a null section, a
     * null remoteId or no matching tile changes nothing and fires no callback. On removal the new
     * count is reported, e.g. 2 boards become 1.
     */
    private fun removeBoardTile(section: Section?) {
        if (section?.remoteId == null) {
            return
        }
        val boardTile = items.find { it is BoardTile && it.board.remoteid == section.remoteId }
        if (boardTile != null) {
            items.remove(boardTile)
            adapter.notifyDataSetChanged()
            // Clamped so the reported count never goes below zero.
            boardCount = (boardCount - 1).coerceAtLeast(0)
            onBoardRemovedListener?.invoke(boardCount)
        }
    }

    /**
     * Fetches the board by section.boardId on an IO thread, then on the main thread swaps the tile
     * matching section.remoteId for a new BoardTile built from the first result. The tile keeps
     * its position; an empty result or a missing tile leaves the grid as it was.
     */
    private fun refreshBoardTile(section: Section) {
        FlipboardManager.instance.accountService.apiService.getBoardsByIds(section.boardId)
                .subscribeOnIoThread()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { blocksObjectResult ->
                    val boardInfo = blocksObjectResult.results.firstOrNull() ?: return@doOnNext
                    val oldTile = items.find { it is BoardTile && it.board.remoteid == section.remoteId }
                    // Only used when oldTile is non-null, so the -1 that indexOf returns for a
                    // missing tile is never written to.
                    val oldPosition = items.indexOf(oldTile)
                    if (oldTile != null) {
                        items[oldPosition] = MelsaRixItem.BoardTile(boardInfo)
                        adapter.notifyDataSetChanged()
                    }
                }
                .subscribeWith(DisposableObserver())
    }

    /**
     * Only the current user's own magazines are movable, and only in contributor mode; headers,
     * boards, the info row and other authors' magazines stay fixed.
     */
    private fun isMovableMagazine(item: MelsaRixItem) =
            contributorMode &&
                    item is MagazineTile &&
                    item.magazine.author.userid == FlipboardManager.instance.currentUser.userId

    /**
     * Builds an options menu anchored on the tile's button. Header and info rows get an empty
     * menu. Magazines get move-to-top when movable and not already first, an edit entry for their
     * author, and the shared section entries. Boards with a boardId get an edit or personalize
     * entry plus the shared entries. adapterPosition is the list index that move-to-top moves
     * from.
     */
    private fun showItemMenu(item: MelsaRixItem, adapterPosition: Int, buttonView: View) {
        val actionSheet = OptionsMenu(activity, buttonView)
        if (item is HeaderRow || item is CustomFeedInfoRow) {
            // No item menu
            actionSheet.show()
            return
        }
        if (item is MagazineTile) {
            val magazine = item.magazine
            if (isMovableMagazine(item) && adapterPosition != 0) {
                actionSheet.addItem(R.string.action_sheet_move_to_top) {
                    // The list changes before the notify so adapter and model agree, e.g. an item
                    // at 4 becomes 0 and items 0 to 3 shift down one. The server is then told with
                    // a null "after" target, without waiting for the result.
                    items.add(0, items.removeAt(adapterPosition))
                    adapter.notifyItemMoved(adapterPosition, 0)
                    FlipboardManager.instance.accountService.apiService
                            .moveMagazineAfter(magazine.magazineTarget, null)
                            .subscribeOnIoThread()
                            .subscribeWith(DisposableObserver())
                }
            }
            val manager = FlipboardManager
            // Uses the user's existing section for this magazine if there is one, otherwise builds
            // a new Section from the magazine's fields.
            val section = manager.instance.currentUser.findSectionById(magazine.remoteid) ?: Section(
                    magazine.remoteid,
                    magazine.feedType,
                    magazine.title,
                    magazine.service,
                    magazine.imageURL,
                    false
            )
            // Only the author gets the edit entry; for them a refresh of the section and a load of
            // its contributors are started while the menu is built.
            if (manager.instance.currentUser.userId == magazine.author.userid) {
                FeedUpdater.refreshSection(section, false, false)
                section.loadContributors()

                val title = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), magazine.title)
                actionSheet.addItemWithTitle(title) {
                    MagazineActions.showMagazineSettingsMenu(activity, section, magazine,
                            UsageEvent.MethodEventData.overflow_menu, "profile")
                }
            }
            SectionMenu.showMenu(actionSheet, activity, section,
                    UsageEvent.MethodEventData.overflow_menu, "profile", false)
        } else if (item is BoardTile) {
            val section = item.board
            // A board without a boardId gets no entries, so the menu opens empty.
            if (section.boardId != null) {
                // Prefers the user's own section; otherwise wraps the TocSection in a new Section
                // whose feed type is set to "board".
                val boardSection = FlipboardManager.instance.currentUser.findSectionById(section.remoteid) ?: run {
                    Section(section).also {
                        it.tocSectionRef.feedType = "board"
                    }
                }
                // Boards without a root topic get an edit-section entry; boards with one get a
                // personalize entry that opens the customize presenter instead.
                if (section.rootTopic == null) {
                    val title = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), section.title)
                    actionSheet.addItemWithTitle(title) {
                        BoardActions.showSectionOptions(activity, boardSection,
                                UsageEvent.MethodEventData.overflow_menu, "profile")
                    }
                } else {
                    actionSheet.addItem(R.string.magazine_menu_personalize) {
                        BoardCustomizePresenter.show(activity, boardSection,
                                UsageEvent.MethodEventData.overflow_menu, "profile")
                    }
                }
                SectionMenu.showMenu(actionSheet, activity, boardSection,
                        UsageEvent.MethodEventData.overflow_menu, "profile")
            }
        }
        actionSheet.show()
    }

    /**
     * Reached only from the info row's button.
     */
    private fun openCustomFeedInfo() {
        IntentLauncher.openFollowingTabs(activity, true, "profile")
    }

    private fun dispatchItemAction(item: MelsaRixItem) {
        // Local copy lets the null check smart-cast the mutable property.
        val listener = listener
        if (listener != null && (item is MagazineTile || item is BoardTile)) listener.onItemAction(item)
    }

    /**
     * Linear scan for the first magazine or board tile with this remoteid; it scrolls there and
     * stops. With no match nothing scrolls.
     */
    fun scrollToRemoteId(remoteId: String) {
        var index = 0
        val count = items.size
        while (index < count) {
            val item = items[index]
            if (item is MagazineTile && item.magazine.remoteid == remoteId) {
                magazineRecyclerView.scrollToPosition(index)
                break
            } else if (item is BoardTile && item.board.remoteid == remoteId) {
                magazineRecyclerView.scrollToPosition(index)
                break
            }
            index++
        }
    }

    fun scrollToTop() {
        magazineRecyclerView.scrollToPosition(0)
    }

    /**
     * Plain mode: contributorMode false makes nothing movable and is passed to each tile's bind. A
     * null list leaves the grid empty.
     */
    fun setMagazines(magazineList: List<Magazine>?) {
        contributorMode = false
        items.clear()
        if (magazineList != null) {
            for (magazine in magazineList) {
                items.add(MagazineTile(magazine))
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun setListener(listener: ItemActionListener?) {
        this.listener = listener
    }

    /**
     * Order is own magazines, then contributor magazines, then boards or the info row; a header is
     * added before a group only if something precedes it. E.g. no own magazines, 2 contributor
     * magazines and 3 boards with custom feeds off give Mag, Mag, Header, Board, Board, Board.
     */
    fun setMagazinesAndBoards(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        contributorMode = true
        items.clear()
        for (magazine in magazineList) {
            items.add(MagazineTile(magazine))
        }
        if (contributorMagazineList.isNotEmpty()) {
            if (items.size > 0) {
                items.add(MelsaRixItem.HeaderRow(FlipboardManager.instance.resources.getString(R.string.contributor_magazines_title)))
            }
            for (magazine in contributorMagazineList) {
                items.add(MagazineTile(magazine))
            }
        }
        if (boardList.isNotEmpty()) {
            // When custom feeds are shown in the TOC, the boards are replaced by a single info row
            // and boardCount is left unchanged.
            if (FeatureSettingsFragment.isShowCustomFeedsInToc()) {
                if (items.size > 0) {
                    items.add(MelsaRixItem.HeaderRow(FlipboardManager.instance.resources.getString(R.string.smart_magazines_title)))
                }
                items.add(MelsaRixItem.CustomFeedInfoRow())
            } else {
                // Set only here, where board tiles are actually shown.
                boardCount = boardList.size
                if (items.size > 0) {
                    items.add(MelsaRixItem.HeaderRow(FlipboardManager.instance.resources.getString(R.string.smart_magazines_title)))
                }
                for (board in boardList) {
                    items.add(MelsaRixItem.BoardTile(board))
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Adapter over the controller's items list; each item's type code is its view type.
     */
    private inner class MelsaRixAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragAndDropCallback.DragAdapter {

        /**
         * Types 1 and 2 share the tile holder, which binds both magazine and board tiles.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                3 -> CustomFeedInfoViewHolder(parent)
                else -> MagazineTileViewHolder(parent)
            }
        }

        /**
         * The info row has nothing to bind; its holder sets up its click in init.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineTileViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                holder.bindHeader(items[position]
                        as MelsaRixItem.HeaderRow)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        /**
         * Once the server move completes, the user's magazines are fetched again.
         */
        private fun onMoveComplete() = FlipboardManager.instance.currentUser.fetchMagazines()

        override fun isItemMovable(viewHolder: RecyclerView.ViewHolder): Boolean {
            return isMovableMagazine(items[viewHolder.adapterPosition])
        }

        override fun onItemSelected(position: Int) {}

        /**
         * Sends the reorder: the dragged magazine is placed after the magazine now just before
         * dropPosition, or first (null) when dropped at 0, e.g. a drop at 2 uses items[1]. Both
         * the dragged item and that neighbour are cast to MagazineTile.
         */
        override fun onItemDropped(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder,
                                   dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            // onItemMoved has already reordered items, so this adapterPosition reads the item at
            // its new place.
            val draggedModel = items[draggedItemViewHolder.adapterPosition] as MagazineTile
            val magazine = draggedModel.magazine
            val magazineTarget = magazine.magazineTarget
            var afterMagazineTarget: String? = null
            if (dropPosition != 0) {
                val draggedModelAfter = items[dropPosition - 1] as MagazineTile
                afterMagazineTarget = draggedModelAfter.magazine.magazineTarget
            }
            FlipboardManager.instance.accountService.apiService.moveMagazineAfter(magazineTarget, afterMagazineTarget)
                    .doOnComplete { onMoveComplete() }
                    .subscribeOnIoThread()
                    .subscribeWith(DisposableObserver())
        }

        /**
         * Called while dragging over another holder; the list is reordered before notifyItemMoved
         * so the adapter reads the new order.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition
            // Move the item in the local list first
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        private inner class HeaderViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_header, parent, false)) {
            private val headerTextView: TextView by bindView(R.id.magazine_grid_header_text)
            fun bindHeader(headerRow: MelsaRixItem.HeaderRow) {
                headerTextView.text = headerRow.title
            }
        }

        private inner class CustomFeedInfoViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.custom_feed_info_item, parent, false)) {

            private val button: TextView by bindView(R.id.custom_feed_info_item_button)

            init {
                button.setOnClickListener { onButtonClicked(it) }
            }

            private fun onButtonClicked(view: View) {
                openCustomFeedInfo()
            }
        }

        /**
         * Holder for magazine and board tiles; remembers the bound item for its click handlers.
         */
        private inner class MagazineTileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
            private val tileView: MagazineTileView = itemView as MagazineTileView
            private val actionMenu: View by bindView(R.id.magazine_tile_options)
            private lateinit var melsaRixItem: MelsaRixItem
            private var itemPosition: Int = 0

            init {
                tileView.setOnClickListener { onTileClicked(it) }
                actionMenu.setOnClickListener { onOptionsClicked(it) }
            }

            fun bind(melsaRixItem: MelsaRixItem, position: Int) {
                this.melsaRixItem = melsaRixItem
                this.itemPosition = position
                // Colors cycle by position, e.g. with 4 colors position 5 uses index 1.
                val color = SectionMenu.placeholderColors[position % SectionMenu.placeholderColors.size]
                tileView.bindGridItem(melsaRixItem, contributorMode, hasActionMenu, color)
            }

            private fun onTileClicked(view: View) {
                dispatchItemAction(melsaRixItem)
            }

            private fun onOptionsClicked(view: View) {
                // Passes the live adapterPosition, so move-to-top uses the item's current index
                // even after drags.
                showItemMenu(melsaRixItem, adapterPosition, actionMenu)
            }
        }
    }
}

/*
 * Lists the users blocked on two services in one screen and unblocks those the user toggles off
 * before leaving. onCreate fetches the "flipboard" and "activity" block lists together, zips them
 * into BlockedUserItem rows that all start checked, and hands them to the adapter. Taps flip an
 * item's checked flag in place without submitting a new list. When the activity is finishing,
 * onPause calls unblockUsers, which reads the adapter's current list and sends one unblock request
 * per service that has unchecked rows. The empty view is driven by the adapter's list-changed
 * callback and by fetch errors.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ads2.showDrawableInText
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.FeedSectionLink
import flipboard.model.flapresponse.BlockedUsersResponse
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.core.Observable
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import rx.DisposableObserver
import rx.bindTo
class ManageBlockedUsersActivity : FlipboardActivity() {

    /**
     * Assigned in onCreate before any fetch; unblockUsers reads it in onPause.
     */
    private lateinit var blockAdapter: BlockedUsersAdapter

    /**
     * checked = true means the user stays blocked; a tap flips it, and rows still false when the
     * activity finishes are unblocked.
     */
    private inner class BlockedUserItem(val user: FeedSectionLink, var checked: Boolean = true)

    override fun getScreenName(): String = "manage_blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_blocked_users)
        getToolbar2().setTitle(getText(R.string.blocked_people))

        val emptyView = setupEmptyView()
        // Hidden while loading; only the adapter callback or a fetch error makes it visible.
        emptyView.visibility = View.GONE

        // Dismissed either in the zip function or in doOnError, whichever runs.
        createProgressBuilder().show()

        blockAdapter = BlockedUsersAdapter { isEmpty ->
            emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }
        findViewById<RecyclerView>(R.id.blocked_list).adapter = blockAdapter

        val flipboardUsersObservable = FlipboardManager.instance.accountService.client.getBlockedUsers("flipboard")
            .bindTo(this)
            .subscribeOnIoThread()
            .observeOnMainThread()
        val meldeTorUsersObservable = FlipboardManager.instance.accountService.client.getBlockedUsers("activity")
            .bindTo(this)
            .subscribeOnIoThread()
            .observeOnMainThread()

        // zip waits until each source emits one response and pairs them, so the list shows only
        // when both arrive; if either fails, the whole zip fails and no partial list is shown.
        // Example: 2 items from the first source and 3 from the second give 5 rows, first-source
        // rows first.
        Observable.zip(
            flipboardUsersObservable,
            meldeTorUsersObservable
        ) { flipboardBlocksResponse: BlockedUsersResponse, meldeTorBlocksResponse: BlockedUsersResponse ->
            val flipboardBlockItems: List<FeedSectionLink> = flipboardBlocksResponse.items
            val meldeTorBlockItems: List<FeedSectionLink> = meldeTorBlocksResponse.items
            val allItems = flipboardBlockItems + meldeTorBlockItems
            blockAdapter.submitList(allItems.map { BlockedUserItem(it) })
            dismissProgressDialog()
        }.doOnError {
            dismissProgressDialog()
            emptyView.visibility = View.VISIBLE
        }.subscribe(DisposableObserver())

    }

    /**
     * Unblock any users the user has toggled the block state of.
     */
    private fun unblockUsers() {
        // currentList holds the same item objects that taps mutated, so their checked flags
        // reflect every toggle.
        val list = blockAdapter.currentList

        val userIDsToUnblock = list
            .filter { !(it.checked) }

        // Split by service because each unblock call takes one service name; rows whose service is
        // neither string are never sent. Example: toggling one "flipboard" row and one "activity"
        // row sends two requests, each with one ID.
        val flipboardUserIDsToUnblock = userIDsToUnblock
            .filter { it.user.service == "flipboard" }
            .map { it.user.userID }

        // When nothing of this service was toggled, no request is made.
        if (flipboardUserIDsToUnblock.isNotEmpty()) {
            FlipboardManager.instance.accountService.client.unblockUsers(
                flipboardUserIDsToUnblock,
                "flipboard"
            ).subscribeOnIoThread()
                .observeOnMainThread()
                .doOnError {
                    // A failure only shows a toast; the activity is already finishing, so the
                    // toggled state is not restored.
                    AndroidUtils.showShortToastRes(this@ManageBlockedUsersActivity, R.string.compose_upload_failed_title)
                }
                .subscribe(DisposableObserver())
        }

        val meldeTorUserIDsToUnblock = userIDsToUnblock
            .filter { it.user.service == "activity" }
            .map { it.user.userID }

        // Same rule as above for the "activity" service.
        if (meldeTorUserIDsToUnblock.isNotEmpty()) {
            FlipboardManager.instance.accountService.client.unblockUsers(
                meldeTorUserIDsToUnblock,
                "activity"
            ).subscribeOnIoThread()
                .observeOnMainThread()
                .doOnError {
                    AndroidUtils.showShortToastRes(this@ManageBlockedUsersActivity, R.string.compose_upload_failed_title)
                }
                .subscribe(DisposableObserver())
        }
    }

    private inner class BlockedUserViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val avatarView: ImageView = itemView.findViewById(R.id.mute_list_item_avatar)
        val badgeView: AttributionBadgeView = itemView.findViewById(R.id.mute_list_item_avatar_badge)
        val nameView: TextView = itemView.findViewById(R.id.mute_list_item_name)
        val muteButton: Button = itemView.findViewById(R.id.mute_list_item_mute)

        fun updateMuteButton(isBlocked: Boolean) {
            // Selection is the inverse of the blocked state: a blocked row is unselected and
            // offers unblock, a toggled-off row is selected and offers block again.
            muteButton.isSelected = !isBlocked

            if (isBlocked) {
                muteButton.setText(R.string.block_list_unblock_button)
            } else {
                muteButton.setText(R.string.block_user_confirm_button)
            }
        }
    }

    private inner class BlockedUsersAdapter(private val onListUpdated: (isEmpty: Boolean) -> Unit) :
            ListAdapter<BlockedUserItem, BlockedUserViewHolder>(object : DiffUtil.ItemCallback<BlockedUserItem>() {
                override fun areItemsTheSame(oldItem: BlockedUserItem, newItem: BlockedUserItem): Boolean {
                    return oldItem.user == newItem.user
                }

                override fun areContentsTheSame(oldItem: BlockedUserItem, newItem: BlockedUserItem): Boolean {
                    return oldItem.checked == newItem.checked
                }
            }) {

        override fun onCurrentListChanged(
            previousList: List<BlockedUserItem?>,
            currentList: List<BlockedUserItem?>,
        ) {
            super.onCurrentListChanged(previousList, currentList)
            // Runs after every submitList, including the first, so the empty view tracks whether
            // the list has any rows.
            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedUserViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.mute_list_row, parent, false)
            return BlockedUserViewHolder(view)
        }

        override fun onBindViewHolder(holder: BlockedUserViewHolder, position: Int) {
            val item = getItem(position)
            val context = holder.itemView.context
            ImageLoader.with(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(item.user.authorImage)
                .into(holder.avatarView)
            // Holders are recycled, so the badge is hidden explicitly for rows that are not from
            // the "activity" service.
            if (item.user.service == "activity") {
                holder.badgeView.visibility = View.VISIBLE
                holder.badgeView.setAttribution(AttributionBadgeView.AttributionType.SERVICE_FEDIVERSE)
            } else {
                holder.badgeView.visibility = View.GONE
            }
            holder.nameView.text = item.user.title
            holder.updateMuteButton(item.checked)
            // The listener captures this row's item object, so a tap changes the same object that
            // unblockUsers later reads.
            holder.muteButton.setOnClickListener { view -> onItemToggled(item, holder, view) }
        }

        private fun onItemToggled(item: BlockedUserItem, viewHolder: BlockedUserViewHolder, view: View) {
            // Only this holder is redrawn; a later rebind shows the same state because
            // onBindViewHolder reads item.checked.
            item.checked = !item.checked
            viewHolder.updateMuteButton(item.checked)
        }

    }

    private fun setupEmptyView(): View {
        findViewById<TextView>(R.id.mute_list_empty_title).setText(R.string.block_list_empty_title)
        findViewById<TextView>(R.id.mute_list_empty_message).showDrawableInText(
            getString(R.string.block_list_empty_message),
            AndroidUtils.tintDrawable(
                AndroidUtils.getDrawableOrThrow(this, R.drawable.ic_more_vert),
                AndroidUtils.resolveThemeColor(this, R.attr.textPrimary)
            ),
            '\u22ee'
        )
        // Tapping the info view opens a hint popover anchored to it.
        findViewById<View>(R.id.mute_list_empty_info).setOnClickListener { showEmptyTooltip(it) }
        // The root is returned so onCreate can show or hide the whole empty state at once.
        return findViewById(R.id.mute_list_empty_root)
    }

    private fun showEmptyTooltip(anchorView: View) {
        PopoverWindow(this, anchorView, PopoverWindow.Orientation.VERTICAL, hintText = R.string.block_list_empty_tooltip, useHintStyle = true).also {
            it.dismissOnContentTap = true
            it.show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Unblocking runs only when the activity is finishing, not on every pause, so toggles are
        // sent once, on the way out.
        if (isFinishing) {
            unblockUsers()
        }
    }

}

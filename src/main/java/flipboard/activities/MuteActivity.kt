/*
 * Lists the user's muted source domains and muted authors in one RecyclerView. Each row can be
 * toggled between muted and unmuted, but the change stays local until the activity is finishing,
 * when only the rows toggled off are unmuted through the manager. The adapter reads the user state
 * once when it is built and wraps each entry in an item with a checked flag. It submits domains
 * first, then authors. Row buttons flip that flag in place, and saveChanges later reads the flags
 * back from the adapter's own lists. An empty-state block is shown or hidden by a callback that
 * runs each time the adapter's current list changes.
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
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.UserState
import app.util2.AndroidUtils

class MuteActivity : FlipboardActivity() {
    /**
     * The adapter's init block reads this, so it must be assigned before MuteAdapter is
     * constructed.
     */
    private lateinit var state: UserState.State
    private lateinit var muteAdapter: MuteAdapter

    override fun getScreenName(): String = "mute"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the base class has already begun finishing, setup stops here and no layout or
        // adapter is built.
        if (isFinishing) {
            return
        }

        state = ActivityUtils.getManager().getUser().state
        setContentView(R.layout.activity_mute)

        getToolbar2().title = getText(R.string.settings_muted_authors_title)
        val empty = bindEmptyState()
        // This starts hidden. The adapter's first submitList, made in its init, reports whether
        // the list is empty through the callback below, and that sets the real visibility.
        empty.visibility = View.GONE

        muteAdapter = MuteAdapter { isEmpty ->
            empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }
        findViewById<RecyclerView>(R.id.mute_list).setAdapter(muteAdapter)
    }

    override fun finish() {
        // The caller always receives RESULT_OK, whether or not anything was unmuted.
        setResult(RESULT_OK)
        super.finish()
    }

    override fun onPause() {
        super.onPause()
        // Changes are saved only when the activity is actually leaving, not on every pause. Until
        // then the toggles exist only in the adapter's items.
        if (isFinishing) {
            saveChanges()
        }
    }

    private fun bindEmptyState(): View {
        val title = findViewById<TextView>(R.id.mute_list_empty_title)
        title.setText(R.string.mute_list_empty_title)

        val message = findViewById<TextView>(R.id.mute_list_empty_message)
        val messageText = getString(R.string.mute_list_empty_message)
        // The icon is tinted with the theme's textPrimary color so it matches the message text it
        // is drawn into.
        val tintedIcon = AndroidUtils.instance.tintDrawable(
            AndroidUtils.instance.getDrawableOrThrow(this, R.drawable.ic_more_vert),
            AndroidUtils.resolveThemeColor(this, R.attr.textPrimary)
        )
        message.showDrawableInText(messageText, tintedIcon, '⋮')

        findViewById<View>(R.id.mute_list_empty_info).setOnClickListener { view ->
            showEmptyTooltip(this, view)
        }

        // This root is the whole empty-state block that the adapter callback shows and hides.
        return findViewById(R.id.mute_list_empty_root)
    }

    /**
     * checked set to true means the entry is still muted. Every item starts out true because each
     * row is built from the user's currently muted lists.
     */
    private abstract inner class MuteListItem(
        private val name: String,
        private val service: String? = null,
        private var checked: Boolean = true
    ) {
        fun isChecked(): Boolean = checked

        fun getName(): String = name

        fun getService(): String? = service

        fun setChecked(checked: Boolean) {
            this.checked = checked
        }
    }

    private inner class MutedAuthorItem(private val author: UserState.MutedAuthor) :
        MuteListItem(author.authorDisplayName ?: author.authorUsername ?: "", author.serviceName) {
        fun getAuthor(): UserState.MutedAuthor = author
    }

    private inner class MutedDomainItem(name: String) : MuteListItem(name)

    private inner class MuteAdapter(
        private val onListUpdated: (Boolean) -> Unit
    ) : ListAdapter<MuteListItem, MuteViewHolder>(
        object : DiffUtil.ItemCallback<MuteListItem>() {
            /**
             * DiffUtil matches rows by name alone, so a domain and an author with the same name
             * would count as the same item.
             */
            override fun areItemsTheSame(oldItem: MuteListItem, newItem: MuteListItem): Boolean =
                oldItem.getName() == newItem.getName()

            /**
             * Contents are compared only by the checked flag.
             */
            override fun areContentsTheSame(oldItem: MuteListItem, newItem: MuteListItem): Boolean =
                oldItem.isChecked() == newItem.isChecked()
        }
    ) {
        // These lists hold the same item objects that were submitted for display, so flag changes
        // made from the rows are seen by saveChanges.
        private val mutedDomainItems = mutableListOf<MutedDomainItem>()
        private val mutedAuthorItems = mutableListOf<MutedAuthorItem>()

        init {
            val states = state
            states.data?.mutedSourceDomains?.let { domains ->
                mutedDomainItems.addAll(domains.map { MutedDomainItem(it) })
            }
            states.data?.mutedAuthors?.let { authors ->
                mutedAuthorItems.addAll(authors.map { MutedAuthorItem(it) })
            }
            // Domains come before authors. Toggling never resubmits the list, so a row stays
            // visible after it is unmuted and can be toggled back.
            submitList(mutedDomainItems + mutedAuthorItems)
        }

        override fun onCurrentListChanged(
            previousList: MutableList<MuteListItem>,
            currentList: MutableList<MuteListItem>
        ) {
            super.onCurrentListChanged(previousList, currentList)
            // This runs on every list change, including the first submit, and tells the activity
            // whether to show the empty state.
            onListUpdated(currentList.isEmpty())
        }

        fun getMutedAuthorItems(): List<MutedAuthorItem> = mutedAuthorItems

        fun getMutedDomainItems(): List<MutedDomainItem> = mutedDomainItems

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MuteViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.mute_list_row, parent, false)
            return MuteViewHolder(view)
        }

        override fun onBindViewHolder(holder: MuteViewHolder, position: Int) {
            when (val item = getItem(position)) {
                is MutedAuthorItem -> {
                    holder.getAvatarContainer().visibility = View.VISIBLE
                    // Authors whose service is "activity" get the fediverse icon tinted
                    // textPrimary. All others get the logo with the tint cleared, so a recycled
                    // holder does not keep a tint from its previous row.
                    if (item.getService() == "activity") {
                        holder.getAvatar().setImageResource(R.drawable.ic_service_fediverse)
                        AndroidUtils.instance.setImageTint(
                            holder.getAvatar(),
                            AndroidUtils.resolveThemeColor(this@MuteActivity, R.attr.textPrimary)
                        )
                    } else {
                        holder.getAvatar().setImageResource(R.drawable.ic_logo)
                        AndroidUtils.instance.setImageTint(holder.getAvatar(), null)
                    }
                    holder.getNameView().text = item.getName()
                    holder.updateMuteButton(item.isChecked())
                    // The listener is set again on every bind, so a recycled holder toggles the
                    // item it is bound to now.
                    holder.getMuteButton().setOnClickListener { view -> toggleAuthorMute(item, holder, view) }
                }
                is MutedDomainItem -> {
                    holder.getAvatarContainer().visibility = View.GONE
                    holder.getNameView().text = item.getName()
                    holder.updateMuteButton(item.isChecked())
                    holder.getMuteButton().setOnClickListener { view -> toggleDomainMute(item, holder, view) }
                }
            }
        }

        private fun toggleDomainMute(item: MuteListItem, holder: MuteViewHolder, view: View) {
            // Only the in-memory flag flips here. Nothing is sent until saveChanges runs.
            item.setChecked(!item.isChecked())
            holder.updateMuteButton(item.isChecked())
        }

        private fun toggleAuthorMute(item: MuteListItem, holder: MuteViewHolder, view: View) {
            item.setChecked(!item.isChecked())
            holder.updateMuteButton(item.isChecked())
        }
    }

    private inner class MuteViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        private val avatarContainer: View = root.findViewById(R.id.mute_list_item_avatar_container)
        private val avatar: ImageView = root.findViewById(R.id.mute_list_item_avatar)
        private val badge: AttributionBadgeView = root.findViewById(R.id.mute_list_item_avatar_badge)
        private val nameView: TextView = root.findViewById(R.id.mute_list_item_name)
        private val muteButton: Button = root.findViewById(R.id.mute_list_item_mute)

        init {
            // The attribution badge is hidden on every row.
            badge.visibility = View.GONE
        }

        fun getAvatarContainer(): View = avatarContainer

        fun getAvatar(): ImageView = avatar

        fun getMuteButton(): Button = muteButton

        fun getNameView(): TextView = nameView

        fun updateMuteButton(muted: Boolean) {
            // Selection is the inverse of muted. A muted row is unselected and shows the unmute
            // label. An unmuted row is selected and shows the hide-confirm label so it can be
            // muted again.
            muteButton.isSelected = !muted
            if (muted) {
                muteButton.setText(R.string.unmute)
            } else {
                muteButton.setText(R.string.hide_confirm_button)
            }
        }
    }

    // Unmutes every author and domain the user toggled off in the list.
    private fun saveChanges() {
        val muteAdapter = muteAdapter

        // Unchecked items are the ones the user toggled off. For example, with three authors and
        // only the second toggled off, only that author is unmuted.
        val removedMutedAuthors = muteAdapter.getMutedAuthorItems()
            .filterNot { it.isChecked() }
            .map { it.getAuthor() }
        // The manager is not called when no author changed.
        if (removedMutedAuthors.isNotEmpty()) {
            ActivityUtils.getManager().unmuteAuthors(removedMutedAuthors)
        }

        val removedMutedDomains = muteAdapter.getMutedDomainItems()
            .filterNot { it.isChecked() }
            .map { it.getName() }
        if (removedMutedDomains.isNotEmpty()) {
            ActivityUtils.getManager().unmuteSourceDomains(removedMutedDomains)
        }

        setResult(RESULT_OK)
    }

    private companion object {
        /**
         * The companion has no instance, so the activity is passed in explicitly.
         */
        private fun showEmptyTooltip(activity: MuteActivity, icon: View) {
            val tooltip = PopoverWindow(
                activity,
                icon,
                PopoverWindow.Orientation.VERTICAL,
                hintText = R.string.mute_list_empty_tooltip,
                useHintStyle = true
            )
            tooltip.dismissOnContentTap = true
            tooltip.show()
        }
    }
}

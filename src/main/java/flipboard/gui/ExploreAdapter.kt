/*
 * Turns a list of config folders into pages and shows each page either as a TV home view or as a
 * list backed by a ContentDrawerAdapter. updateGroups builds the page list, buildContentItems
 * orders each folder's sections by subhead, and pairBricks merges neighbouring bricks into row
 * items. The adapter callbacks then read the stored groups for counts, view types, titles and
 * lookups by group id. Nothing shows until updateGroups has run, since groups starts empty.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.home.rows.TvHomeView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import app.util.isNotNullOrEmpty

class ExploreAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<ExploreTabHolder>() {
	/**
	 * Replaced as a whole by updateGroups; an index into this list is the page position used by
	 * every adapter callback.
	 */
	private var groups: List<ExploreViewItem> = emptyList()

	val isEmpty: Boolean
		get() = groups.isEmpty()

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreTabHolder {
		val viewHolder: ExploreTabHolder
		// VIEW_TYPE_PRESENTER comes from getItemViewType for the group whose id is "tv"; that page
		// gets a fresh TvHomeView instead of the inflated list layout.
		if (viewType == VIEW_TYPE_PRESENTER) {
			viewHolder = ExploreTabHolder.PresenterTabHolder(TvHomeView(activity, false))
		} else {
			val view = LayoutInflater.from(activity).inflate(R.layout.fragment_discovery_explore_tab_list_view, parent, false)
			viewHolder = ExploreTabHolder.ListTabHolder(view)
		}
		return viewHolder
	}

	override fun onBindViewHolder(holder: ExploreTabHolder, position: Int) {
		if (holder is ExploreTabHolder.PresenterTabHolder) {
			// Each bind calls onSelect with fixed arguments; the group data at this position is
			// not read.
			holder.presenter.onSelect("explore", "explore")
		} else if (holder is ExploreTabHolder.ListTabHolder) {
			val items = groups[position].itemList
			// A new ContentDrawerAdapter is built on every bind from the page's items and group
			// id.
			val adapter = ContentDrawerAdapter(activity, items, groups[position].groupId, true)
			holder.listView.setAdapter(adapter)
		}
	}

	fun updateGroups(configContentGuideSections: List<ConfigFolder>) {
		// carouselList is shared across the loop. Spotlight cards go to its front, and a "new"
		// folder adds its header and items and then wraps this same list object, so spotlight
		// folders read after it still add to that page.
		val carouselList = ArrayList<ContentDrawerListItem>()
		val itemList = ArrayList<ExploreViewItem>()

		for (config in configContentGuideSections) {
			val configSectionRingBuffer: List<ConfigSection>?
			if (config.isGroup("exploreSpotlight")) {
				configSectionRingBuffer = config.sections
				if (configSectionRingBuffer != null) {
					var hasCarouselItems = false
					val carouselItems = ArrayList<ConfigSection>()
					for (section in configSectionRingBuffer) {
						if (section.brick != null) {
							carouselItems.add(section)
							hasCarouselItems = true
						}
					}
					if (hasCarouselItems) {
						val carouselCard = CarouselCard()
						carouselCard.sections = carouselItems
						// Inserting at index 0 puts later spotlight cards ahead of earlier ones:
						// spotlights A then B give [B, A, ...].
						carouselList.add(0, carouselCard)
					}
				}
			} else if (config.isGroup("new")) {
				val guideSwitch = GuideSwitch()
				carouselList.add(ContentDrawerListItemHeaderWithGuideSwitcher(guideSwitch))

				val configSections = config.sections
				carouselList.addAll(buildContentItems(configSections))
				itemList.add(ExploreViewItem(config.title, config.groupid, carouselList))
			} else if (!config.isGroup("simplifiedui") && config.sections.isNotNullOrEmpty()) {
				val title = if (config.title.isNullOrEmpty()) "..." else config.title
				configSectionRingBuffer = config.sections
				val items = buildContentItems(configSectionRingBuffer)
				itemList.add(ExploreViewItem(title, config.groupid, items))
			}
		}
		groups = itemList
		// Pages are replaced without diffing, so the whole set is redrawn.
		notifyDataSetChanged()
	}

	/**
	 * Groups sections by subhead in first-seen order, then emits them in a fixed order: bricks
	 * with an empty subhead, then Sections and Publishers under uppercase headers, then every
	 * other subhead.
	 */
	private fun buildContentItems(list: List<ConfigSection>): List<ContentDrawerListItem> {
		val contentItems = ArrayList<ContentDrawerListItem>()
		val groups = LinkedHashMap<String?, MutableList<ConfigSection>>()

		for (i in list) {
			var group: MutableList<ConfigSection>? = groups[i.subhead]
			if (group == null) {
				group = ArrayList()
				groups[i.subhead] = group
			}
			group.add(i)
		}

		// Sections with an empty subhead come first as paired bricks, and those without a brick
		// are dropped. A null subhead is a separate key and is handled by the last loop.
		var group = groups.remove("")
		if (group != null) {
			val filtered = group.filter { it.brick != null }
			if (filtered.isNotEmpty()) {
				contentItems.addAll(pairBricks(filtered.toMutableList()))
			}
		}

		// These two keys, when present, follow the bricks with headers "SECTIONS" and
		// "PUBLISHERS", whatever their order in the input; only sections with a remoteid are kept.
		val orderedKeys = arrayOf("Sections", "Publishers")

		for (key in orderedKeys) {
			group = groups.remove(key)
			if (group != null) {
				val filtered = group.filter { it.remoteid != null }
				if (filtered.isNotEmpty()) {
					contentItems.add(ContentDrawerListItemHeader(key.uppercase(), null))
					contentItems.addAll(filtered)
				}
			}
		}

		// The remaining groups keep input order because the map is a LinkedHashMap; the
		// null-subhead group is listed without a header.
		for ((key, values) in groups) {
			val filtered = values.filter { it.remoteid != null }
			if (filtered.isNotEmpty()) {
				if (key != null && key.length > 0) {
					contentItems.add(ContentDrawerListItemHeader(key.uppercase(), null))
				}
				contentItems.addAll(filtered)
			}
		}

		return contentItems
	}

	/**
	 * Returns the page position of the first group with this id, or -1 when none matches.
	 */
	fun indexOfGroup(groupId: String): Int {
		var index = -1
		for (i in groups.indices) {
			if (groups[i].groupId == groupId) {
				index = i
				break
			}
		}
		return index
	}

	/**
	 * position must lie in 0 until getItemCount(), or the list index throws.
	 */
	fun getGroupTitle(position: Int): String {
		return groups[position].title
	}

	override fun getItemCount(): Int {
		return groups.size
	}

	override fun getItemViewType(position: Int): Int {
		// Only a group with id "tv" gets the presenter view; every other id gets the list view.
		return if (groups[position].groupId == "tv") {
			VIEW_TYPE_PRESENTER
		} else VIEW_TYPE_LIST
	}

	companion object {
		private val VIEW_TYPE_PRESENTER = 1
		private val VIEW_TYPE_LIST = 2

		// Folds neighbouring two- and three-column bricks into one row item and hides repeated subheads
		private fun <T : ContentDrawerListItem> pairBricks(list: List<T>): List<T> {
			// Absorbed partner sections are collected here and removed after the scan, so indices
			// stay stable during the walk.
			val itemsToRemove = ArrayList<T>()
			var lastSubhead: String? = null
			var i = 0
			while (i < list.size) {
				val cellA = list[i]
				val cellB = if (i + 1 < list.size) list[i + 1] else null
				// Items of type 4 are cast to ConfigSection, and their brick is replaced by a
				// DualBrick or TripleBrick wrapper.
				if (cellA.itemType == 4) {
					val cellSection = cellA as ConfigSection
					val cellData = cellSection.brick
					if (cellData != null && cellData.perRow == 2) {
						val dualBrick = DualBrick()
						dualBrick.setBrick(cellSection.brick)
						if (cellB != null && cellB.itemType == 4) {
							val cellSectionB = cellB as ConfigSection
							val cellDataB = cellSectionB.brick
							if (cellDataB != null && cellDataB.perRow == 2) {
								dualBrick.childBrick = cellDataB
								cellDataB.section = cellSectionB
								itemsToRemove.add(cellB)
								// Skips the absorbed partner: perRow 2 bricks at 0, 1 and 2 give a
								// pair of 0 and 1, then 2 alone in its own DualBrick.
								i++
							}
						}
						cellSection.brick = dualBrick
					} else if (cellData != null && cellData.perRow == 3) {
						val tripleBrick = TripleBrick()
						tripleBrick.setBrick(cellSection.brick)
						if (cellB != null && cellB.itemType == 4) {
							val cellSectionB = cellB as ConfigSection
							val cellDataB = cellSectionB.brick
							if (cellDataB != null && cellDataB.perRow == 3) {
								tripleBrick.secondColumn = cellDataB
								cellDataB.section = cellSectionB
								itemsToRemove.add(cellB)
								i++
							}
						}
						// Read after i may have advanced. Three perRow 3 bricks at 0, 1 and 2
						// become one TripleBrick at 0, with 1 and 2 removed. If the second column
						// was not taken, this is the same item as cellB and fails the same test.
						val cellC = if (i + 1 < list.size) list[i + 1] else null
						if (cellC != null && cellC.itemType == 4) {
							val cellSectionC = cellC as ConfigSection
							val cellDataC = cellSectionC.brick
							if (cellDataC != null && cellDataC.perRow == 3) {
								tripleBrick.thirdColumn = cellDataC
								cellDataC.section = cellSectionC
								itemsToRemove.add(cellC)
								i++
							}
						}
						cellSection.brick = tripleBrick
					}
					// Consecutive items with the same subhead keep it only on the first one, so
					// that subhead shows once per run.
					if (lastSubhead != null && lastSubhead == cellSection.subhead) {
						cellSection.subhead = null
					} else {
						lastSubhead = cellSection.subhead
					}
				}
				// Type 3 items with children are paired recursively in place; the result is
				// ignored because the children list itself is changed.
				if (cellA.itemType == 3 && cellA.children != null) {
					val children = cellA.children
					pairBricks(children)
				}
				i++
			}
			(list as MutableCollection<T>).removeAll(itemsToRemove)
			// The same list instance, changed in place, is returned; buildContentItems passes a
			// fresh mutable copy.
			return list
		}
	}
}

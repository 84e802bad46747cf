/*
 * Turns lists of feed items into page groups for a section, one page at a time. layoutPage is the
 * main entry. It takes a forced template, the numbered template, a single-item page or the
 * best-scoring template from chooseGroup, and returns the group with the items it used, so the
 * caller can drop them and call again. chooseGroup scores every allowed template, penalizes ones
 * similar to recent pages, looks one page ahead and may place an inline pagebox, removing it from
 * the caller's list. splitFranchise repeats layoutPage, or a preferred fixed layout, until a
 * franchise's children are used up, and the forced template set from the picker dialog is read by
 * every later layout.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import app.ads2.CrashlyticsLogger
import app.ads2.setTitleUpperCase
import app.util.AgentInfoHolder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dialog.AlertDialogBuilder
import flipboard.core.R
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FeedAdManager
import flipboard.service.FeedItemValidator
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Creates PageGroups for a given set of FeedItems.
 */
object PageGroupFactory {
    private val defaultTemplate: SectionPageTemplate = SectionPageTemplates.defaultTemplate
    /**
     * Chosen once when the object initializes: tablets get the large or regular numbered template
     * depending on the is_tablet_large resource, and other devices fall back to the default
     * template.
     */
    private val numberedTemplate: SectionPageTemplate =
        if (!FlipboardManager.instance.isNotTablet) {
            if (FlipboardManager.instance.resources.getBoolean(R.bool.is_tablet_large)) {
                SectionPageTemplates.tabletLargeNumbered
            } else {
                SectionPageTemplates.numbered
            }
        } else {
            defaultTemplate
        }

    @JvmStatic
    val templateDefault: SectionPageTemplate get() = defaultTemplate

    fun createLoadingGroup(): Group = Group(Group.PageType.LOADING)

    fun createNoContentGroup(): Group = Group(Group.PageType.NO_CONTENT)

    /**
     * Set only by showTemplatePicker; while non-null, layoutPage uses it for every page that has
     * at least as many items as the template needs.
     */
    private var forcedTemplate: SectionPageTemplate? = null

    /**
     * Resolved on first use and subtracted from the page height in layoutPage to give the height
     * left for items.
     */
    private val actionBarHeight: Lazy<Int> =
        ViewBindings.dimen(FlipboardManager.instance.resources, R.dimen.action_bar_height)

    private fun getActionBarHeightPx() = actionBarHeight.value

    fun getForcedTemplateOrNull(): SectionPageTemplate? = forcedTemplate

    fun getNumberedTemplateValue(): SectionPageTemplate = numberedTemplate

    /**
     * Splits the child items of a franchise item into as many pages as needed.
     */
    @JvmStatic
    fun splitFranchise(
        section: Section,
        franchiseItem: FeedItem,
        precedingGroups: List<Group>,
        width: Int,
        height: Int
    ): List<Group> {
        val pages = ArrayList<Group>()

        // Children the section says to skip are left out, but every child, skipped or not, still
        // gets its parentGroup set to the franchise.
        val franchiseItems = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        franchiseItem.items?.forEach {
            if (!section.shouldSkipItem(it)) {
                // In a likes franchise shown on the owner's own profile section, activity items
                // are swapped for the item they point to, keeping the activity item if it can't be
                // resolved.
                if (
                    "likes" == franchiseItem.groupType &&
                    it.isActivityItem &&
                    section.isFlipboardProfile &&
                    section.isOwnedBy(it.userid)
                ) {
                    // resolve the item the activity refers to
                    franchiseItems.add(FeedItemValidator.resolveActivityItem(it) ?: it)
                } else {
                    franchiseItems.add(it)
                }
            }
            it.parentGroup = franchiseItem
        }

        var pageNumber = 0
        // Each pass builds one page and removes its items from the list, so the loop ends once
        // every remaining child has been placed.
        while (franchiseItems.isNotEmpty()) {
            val preferredLayoutStyle =
                franchiseItem.groupRenderHints?.preferredLayoutStyle ?: ""

            // Equal stack needs enough items for the template and every remaining item to be a
            // video.
            val isEqualStackLayout =
                (
                    preferredLayoutStyle == "equalStack" &&
                        franchiseItems.size >= SectionPageTemplates.equalStack.numberOfItems &&
                        !franchiseItems.any { !it.isVideo }
                    )

            val isThreeUpCoverLayout =
                (
                    preferredLayoutStyle == "threeUpCover" &&
                        franchiseItems.size >= SectionPageTemplates.threeUpCover.numberOfItems
                    )

            val isFourUpGridLayout =
                (
                    preferredLayoutStyle == "fourUpGrid" &&
                        franchiseItems.size >= SectionPageTemplates.fourUp.template().numberOfItems
                    )

            // The three preferred layouts put all remaining items into one group and clear the
            // list, ending the loop; otherwise layoutPage picks a page and only the items it
            // reports as used are removed.
            val p = when {
                isEqualStackLayout -> {
                    Group(section, SectionPageTemplates.equalStack, franchiseItems, null, true, width, height, true).also {
                        franchiseItems.clear()
                    }
                }
                isThreeUpCoverLayout -> {
                    Group(section, SectionPageTemplates.threeUpCover, franchiseItems, null, true, width, height, true).also {
                        franchiseItems.clear()
                    }
                }
                isFourUpGridLayout -> {
                    Group(section, SectionPageTemplates.fourUp.template(), franchiseItems, null, true, width, height, true).also {
                        franchiseItems.clear()
                    }
                }
                else -> {
                    // No pageboxes are offered and strict item order is requested for franchise
                    // pages.
                    val result = layoutPage(section, franchiseItems, precedingGroups, ArrayList<SidebarGroup>(), width, height, true)
                    val p = result.first
                    val usedItems = result.second
                    franchiseItems.removeAll(usedItems)
                    p
                }
            }

            if (p != null) {
                val meta = FranchisePageArgs(franchiseItem)
                meta.title = franchiseItem.title
                franchiseItem.detailSectionLink?.let { sectionLink ->
                    meta.remoteId = sectionLink.remoteid
                    meta.footerTitle = sectionLink.title
                }
                // Page numbers start at 0 and count only pages that were actually built.
                meta.pageNumber = pageNumber++
                p.franchiseMeta = meta
                p.openMeasurementVerification = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                pages.add(p)
            }
        }

        // totalPages is only known after the loop, so it is filled in here: with three pages they
        // are numbered 0, 1 and 2 and each gets totalPages 3.
        for (p in pages) {
            p.franchiseMeta?.totalPages = pages.size
        }

        return pages
    }

    /**
     * Builds a group from the given list of items. If pageboxes are supplied, the group might include
     * one of the pageboxgroups. If so, the pagebox will be removed from this list.
     *
     * Returns a group and the list of items used in that group (to be removed from `items` by the caller).
     */
    @JvmStatic
    fun layoutPage(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        width: Int,
        height: Int,
        preserveItemOrderStrictly: Boolean
    ): Pair<Group?, List<FeedItem>> {
        // Empty input yields no group and an empty used-item list.
        if (items.isEmpty()) {
            // This can happen when all items on the page are brand unsafe.
            if (items.isNotEmpty()) {
                CrashlyticsLogger.logException(
                    IllegalStateException("Brand safety checks caused potential section loading issue"),
                    "There are ${items.size} non-brand safe items. Section EOF: ${section.isLocalSectionFlag}. " +
                        "There are ${precedingGroups.size} pages."
                )
            }
            return Pair(null, emptyList())
        }

        // Items are laid out in the height left below the action bar, e.g. a height of 1920 with a
        // 168 px bar leaves 1752.
        val itemViewHeight = (height - getActionBarHeightPx())
        val logger = logger

        // find the best combination of items for this page
        val isPortrait = FlipboardManager.instance.resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        var group: Group? = null
        val forcedTemplate = forcedTemplate
        // A forced template applies only when there are enough items for it, and that early return
        // skips the display numbering and score logging below.
        if (forcedTemplate != null && forcedTemplate.numberOfItems <= items.size) {
            group = Group(
                section,
                forcedTemplate,
                items,
                null,
                isPortrait,
                width,
                itemViewHeight,
                preserveItemOrderStrictly
            )
            return Pair<Group?, List<FeedItem>>(group, flattenItems(group))
        } else {
            // Numbered sections always use the device's numbered template instead of scoring
            // candidates.
            if (section.meta.numbered) {
                group =
                    Group(
                        section,
                        numberedTemplate,
                        items,
                        null,
                        isPortrait,
                        width,
                        itemViewHeight,
                        preserveItemOrderStrictly
                    )
            } else {
                // An album or SelreDex item in first position gets a page to itself with the
                // default template.
                if (items[0].isAlbum || items[0].isSelreDex) {
                    group = Group(section, defaultTemplate, items[0], Group.PageType.REGULAR)
                }
                if (group == null) {
                    // Looks ahead one page, so each candidate is also judged by the best page that
                    // could follow it.
                    group = chooseGroup(
                        section,
                        items,
                        precedingGroups,
                        pageboxes,
                        width,
                        itemViewHeight,
                        isPortrait,
                        1,
                        preserveItemOrderStrictly
                    )
                }
            }
        }
        if (group != null) {
            // continue the item numbering from the last numbered preceding page
            var groupIndex = precedingGroups.size - 1
            var prevDisplayNumber = 0
            while (groupIndex >= 0 && prevDisplayNumber == 0) {
                val prevPage = precedingGroups[groupIndex]
                if (prevPage.firstItemDisplayNumber > 0) {
                    prevDisplayNumber = prevPage.firstItemDisplayNumber + (if (prevPage.items.size > 0) prevPage.items.size - 1 else 0)
                }
                groupIndex--
            }
            group.firstItemDisplayNumber = prevDisplayNumber + 1
        }
        // Fallback when chooseGroup finds no usable template: the first item alone on a default
        // page.
        if (group == null) {
            group = Group(section, defaultTemplate, items[0], Group.PageType.REGULAR)
        }

        // The used-item list comes from flattenItems, so a list item reports the items it refers
        // to rather than itself.
        val pageItems = flattenItems(group)

        // log the score of each item
        if (logger.isEnabled) {
            // Logging only: each item is rescored against the template area at the same index in
            // the current orientation.
            val scoringModelPreference = AgentInfoHolder.getScoringModelPreference()
            val scoringPriorityPreference = AgentInfoHolder.getScoringPriorityPreference()
            val areas = group.template.getAreas(isPortrait)
            logger.d("template: ${group.template.name} - ${group.template.description}")
            var i = 0
            val n = group.items.size
            while (i < n) {
                val buf = StringBuilder()
                val item = group.items[i]
                val score = Group.scoreItem(
                    scoringModelPreference,
                    scoringPriorityPreference,
                    areas[i],
                    section,
                    item,
                    isPortrait,
                    buf
                )
                logger.d("item score: ${item.hashCode()}, $score, ${item.type}, ${item.id}, ${item.title}, $buf")
                i++
            }
            logger.d("group score: ${group.score}")
        }

        return Pair<Group?, List<FeedItem>>(group, pageItems)
    }

    @JvmStatic
    private fun flattenItems(group: Group): List<FeedItem> {
        val pageItems = ArrayList<FeedItem>()
        for (item in group.items) {
            if (item.isType("list")) {
                item.referredByItems?.let { pageItems.addAll(it) }
            } else {
                pageItems.add(item)
            }
        }
        return pageItems
    }

    @JvmStatic
    fun createAdGroup(section: Section, ad: FeedAdManager.AdSlot): Group {
        // Ad pages hold a synthetic image item carrying the section's service, with the ad slot
        // handed to the group alongside it.
        val adItem = FeedItem()
        adItem.type = "image"
        adItem.service = section.service
        return Group(section, defaultTemplate, adItem, ad)
    }

    @JvmStatic
    fun createAdItemGroup(section: Section, adItem: FeedItem): Group {
        // Single-item default page for an ad that already arrives as a feed item.
        return Group(section, defaultTemplate, adItem, Group.PageType.REGULAR)
    }

    /**
     * Picks the highest scoring group for the next page, looking ahead the given number of pages.
     * A pagebox that gets used is removed from [candidatePageboxes].
     */
    private fun chooseGroup(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        candidatePageboxes: MutableList<SidebarGroup>,
        width: Int,
        height: Int,
        isPortrait: Boolean,
        lookAheadNumPages: Int,
        preserveItemOrderStrictly: Boolean
    ): Group? {
        val logger = logger
        // Candidates are limited by service and by whether this is the first page; see
        // getTemplatesFor.
        val templates = getTemplatesFor(section, precedingGroups)

        // keep score for each template
        var bestGroup: Group? = null
        var bestScore = 0
        val numberOfPrecedingPages = precedingGroups.size

        // Pick the first inline pagebox that is due on this page and has content to show
        var pagebox: SidebarGroup? = null
        var isEduModule = false
        val pageboxIterator = candidatePageboxes.iterator()
        // A pagebox is due once its pageIndex is no more than the number of pages already built.
        // Edu modules qualify even without items, while other pageboxes are skipped when empty.
        while (pagebox == null && pageboxIterator.hasNext()) {
            val pb: SidebarGroup = pageboxIterator.next()
            val pageboxHints = pb.pageboxHints
            if (pageboxHints != null && pageboxHints.pageIndex <= numberOfPrecedingPages && pb.showInline) {
                isEduModule = SidebarGroup.RenderHints.EDU_MODULES.contains(pageboxHints.type)
                if (!pb.hasItems() && !isEduModule) {
                    continue
                }
                pagebox = pb
            }
        }

        // An edu module takes the whole page, so no template is scored and no look-ahead happens.
        if (pagebox != null && isEduModule) {
            // wrap the pagebox in its own group
            bestGroup = Group(section, pagebox)
        } else {
            // Weigh against using virtically identical templates
            // by ranking the a decay vector where entry 0 holds the
            // weight for using the previous template
            val decay = if (FlipboardManager.instance.isTablet) {
                // Entry k is subtracted for each type shared with the page k+1 back, so pages
                // further back than the array length are ignored: tablets look 5 pages back,
                // phones 4.
                intArrayOf(500, 100, 120, 400, 10)
            } else {
                intArrayOf(50, 15, 5, 5)
            }

            // try every combination and chose the one with the higest score
            for (template in templates) {
                // check that we have enough items for this template
                if (template.numberOfItems > items.size) {
                    logger.d("Can't try ${template.name}, not enough items")
                    continue
                }
                // Caps how often a template may repeat. With maxFrequency 0.25, ceil(1/0.25) is 4,
                // and with 10 preceding pages indices 9 down to 7 are checked, so the template is
                // skipped if any of the 3 most recent pages used it (by identity). With two or
                // fewer preceding pages nothing is checked.
                if (template.maxFrequency > 0) {
                    val pages = Math.min(
                        Math.ceil((1f / template.maxFrequency).toDouble()).toInt(),
                        precedingGroups.size - 1
                    )
                    val startPage = precedingGroups.size - pages
                    val recentGroups = ArrayList<Group>()
                    for (index in precedingGroups.size - 1 downTo startPage + 1) {
                        recentGroups.add(precedingGroups[index])
                    }
                    var exclude = false
                    if (!recentGroups.isEmpty()) {
                        exclude =
                            recentGroups.any { group -> template === group.template }
                    }
                    if (exclude) {
                        logger.d("Can't try ${template.name}, it was excluded because it was overused")
                        continue
                    }
                }

                // construct a page with this template applied to the items
                var group = Group(
                    section,
                    template,
                    items,
                    pagebox,
                    isPortrait,
                    width,
                    height,
                    preserveItemOrderStrictly
                )
                logger.d("Trying ${template.name} with ${items.size} items left. Initial score is ${group.score}")

                // Boost the default template on non-tablets when the first item has a caption
                if (FlipboardManager.instance.isNotTablet && group.template == defaultTemplate) {
                    // On phones the default template gains 100 points per caption character of its
                    // first item, e.g. a 20-character caption adds 2000.
                    if (group.items.firstOrNull()?.captionText != null) {
                        val penalty = group.score + (group.items.firstOrNull()?.captionText?.length ?: 0) * 100
                        group.score = penalty
                    }
                }

                // look if previous pages used a similar template, weigh against using it again
                run {
                    // Each type pair shared with a recent page costs decay[offset-1] divided by
                    // the candidate's type count, using integer division. On a phone, a two-type
                    // template sharing one type with the previous page loses 50/2 = 25, and every
                    // matching pair is charged again.
                    var i = precedingGroups.size - 1
                    while (i >= 0) {
                        val prev = precedingGroups[i]
                        val offset = precedingGroups.size - i
                        if (offset > decay.size) {
                            break
                        }
                        for (potentialSame in template.types) {
                            for (usedItem in prev.template.types) {
                                if (potentialSame == usedItem) {
                                    // in multi item templates added decay gets divided by number of items
                                    group.score =
                                        group.score - (
                                            decay[offset - 1] /
                                                template.types.size
                                            )
                                }
                            }
                        }
                        i--
                    }
                }

                //test applying template on next page
                if (lookAheadNumPages > 0) {
                    logger.d("Score for ${template.name} without looking ahead: ${group.score}")
                    // The look-ahead runs on copies of the item and pagebox lists, so only the
                    // outer call's chosen pagebox leaves the caller's list; the next page's best
                    // score is added to this candidate's.
                    val leftoverItems = ArrayList(items)
                    leftoverItems.removeAll(group.items)
                    val candidatePages = ArrayList<Group>(precedingGroups.size + 1)
                    candidatePages.addAll(precedingGroups)
                    candidatePages.add(group)
                    val candidateSidebarGroups =
                        ArrayList(candidatePageboxes)
                    if (group.pagebox != null) {
                        candidateSidebarGroups.remove(group.pagebox)
                    }
                    logger.d("Looking ahead $lookAheadNumPages pages")
                    val nextPage = chooseGroup(
                        section,
                        leftoverItems,
                        candidatePages,
                        candidateSidebarGroups,
                        width,
                        height,
                        isPortrait,
                        lookAheadNumPages - 1,
                        preserveItemOrderStrictly
                    )
                    if (nextPage != null) {
                        group.score = group.score + nextPage.score
                        logger.d("Score for ${template.name} after looking ahead: ${group.score}")
                    } else {
                        logger.d("Nothing to look ahead to for ${template.name}")
                    }
                }
                // Only a strictly higher score replaces the best, so ties keep the earlier
                // template, and the null check lets the first candidate win even with a negative
                // score.
                if (bestGroup == null || bestScore < group.score) {
                    bestGroup = group
                    bestScore = group.score
                }
            }
        }

        // if we've used a pagebox, remove it from the list so we don't try it again
        if (pagebox != null) {
            // Removed from the caller's list so later pages don't offer the same pagebox again.
            candidatePageboxes.remove(pagebox)
        }
        return bestGroup
    }

    /**
     * Returns valid templates for a group following the list of preceding groups.
     * Some pages has templates predefined and need special care.
     */
    private fun getTemplatesFor(
        section: Section,
        precedingGroups: List<Group>
    ): List<SectionPageTemplate> {
        // Sections of the four listed services get only the default template; all others get the
        // configured templates, filtered below.
        if (
            section.service != "activity" &&
            section.service != "bluesky" &&
            section.service != "pixelfed" &&
            section.service != "mastodon"
        ) {
            // The two listed content services change which templates may open a section and, on
            // tablets, drop the default template.
            val isTightTemplateEligible: Boolean =
                section.contentService2 == "nytimes" ||
                    section.contentService2 == "ft"
            val excludeDefaultTemplate = isTightTemplateEligible && FlipboardManager.instance.isTablet
            return FlipboardManager.instance.sectionPageTemplates
                .filter {
                    // Before any page exists, only templates allowed as a first page pass.
                    precedingGroups.isNotEmpty() ||
                        it.isAllowedAsFirstPage(isTightTemplateEligible)
                }
                .filter {
                    !(excludeDefaultTemplate && it === defaultTemplate)
                }
        }
        return listOf(SectionPageTemplates.defaultTemplate)
    }

    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        // Index 0 is the not-forced entry, so dialog positions map to template names shifted by
        // one.
        val templateNames: Array<String> = Array(1) { _ -> "(Not forced)" } +
            FlipboardManager.instance.sectionPageTemplates.map { it.name }

        AlertDialogBuilder(context)
            .setTitleUpperCase("Force section template\n(applies until app killed)")
            .setItems(templateNames) { _, which ->
                val name = templateNames[which]
                // Picking the not-forced entry clears forcedTemplate. Any other name is looked up
                // and stored in this singleton, so it applies to every later layoutPage call until
                // the process ends.
                forcedTemplate = if (name == "(Not forced)") {
                    null
                } else {
                    FlipboardManager.instance.findSectionPageTemplate(name)
                }

                // The callback receives the picked name, including the not-forced label.
                onSelected.invoke(name)
            }.show()
    }

    private val logger =
        flipboard.util.FlipLog.getOrCreate("templates")
}

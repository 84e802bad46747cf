/*
 * Builds one page of a section feed as a Group: a page template plus the feed items chosen for its
 * areas, with a score that lets callers compare candidate pages. The main layout constructor walks
 * the template's areas in order, rates every candidate item with scoreItem, weighs a sidebar
 * pagebox against the best item, and adds each area's winner to items and its capped score to
 * score, while a seen-set keeps any item from filling two areas. Other constructors wrap an ad, a
 * single item, a ready list of items, a lone pagebox or an empty placeholder page. For parceling,
 * the template name, item ids, section remote id and encoded pagebox go into a Bundle, and the
 * reading constructor looks them up again, so the template and section must still be resolvable
 * when the group is restored.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.ads.mediaFiles
import app.ads.pickLargestMp4
import app.ads2.CrashlyticsLogger
import app.ads2.SectionItemUtils
import app.util.StringUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.gui.section.item.ItemPostView
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedAdManager
import flipboard.service.FeedItemValidator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import serialization.BinaryDecoder

/**
 * @param portrait `true` if device is oriented "portrait", otherwise `false` to indicate
 * that device is oriented "landscape".
 * @param preserveItemOrderStrictly `true` if [FeedItem]s in section are relevant and
 * must be preserved pretty much in their original order, which is typical in "news" sections.  For
 * visually oriented sections, other criteria may be more salient than preserving original ordering
 * of [FeedItem]s.
 */
@Keep
class Group: Parcelable {

    /**
     * Defines the areas that the layout constructor fills; only its name is parceled, and the
     * reader looks the template up again by that name.
     */
    val template: SectionPageTemplate
    /**
     * In the layout constructor the order matches the order of the template areas, and the first
     * entry may be a synthetic "list" item that holds several status items.
     */
    val items: List<FeedItem>
    /**
     * Marked transient; parceling stores only its remote id, and the reader resolves the Section
     * again from that id.
     */
    @Transient
    val section: Section?
    var score: Int = 0
    /**
     * The layout constructor keeps a pagebox only when it has no hints or its hint type is one of
     * FeedItemValidator.pageboxTypes, and otherwise stores null.
     */
    val pagebox: SidebarGroup?
    val ad: FeedAdManager.AdSlot?
    val pageType: PageType
    var firstItemDisplayNumber: Int = 0
    /**
     * Set once a pagebox has been placed in an area, which stops the layout loop from placing it
     * again; the pagebox-only constructor sets it at once.
     */
    var isPageboxUsed: Boolean = false
        private set
    /**
     * Not written by writeToParcel, so a group rebuilt from a parcel always starts with false.
     */
    @JvmField
    @Transient
    var isBrandSafetyOk = false
    /**
     * Not written by writeToParcel, so it is null after unparceling.
     */
    var openMeasurementVerification: List<VendorVerification>? = null
    /**
     * Parceled as a nested Bundle through FranchisePageArgs.toBundle and read back with
     * fromBundle.
     */
    var franchiseMeta: FranchisePageArgs? = null
    /**
     * Not parceled, so it is false after unparceling.
     */
    var hideHeader = false

    /**
     * Create an ad page group
     */
    internal constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: FeedAdManager.AdSlot) {
        // Ad pages hold exactly the one given item, have no pagebox, and keep the default score of
        // 0.
        this.section = section
        this.template = template
        this.ad = ad
        items = listOf(item)
        pagebox = null
        pageType = PageType.AD
    }

    /**
     * Create a page group holding a single item
     */
    internal constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, pageType: PageType) {
        this.template = template
        items = listOf(item)

        // Rewards items that carry nested items with 10 points each, so an item holding 3 nested
        // items scores 30.
        val nestedItems = item.items

        if (nestedItems != null) {
            score += nestedItems.size*10
        }

        this.section = section
        pagebox = null
        this.pageType = pageType
        franchiseMeta = null
        ad = null
    }

    /**
     * Create a page group by picking the best scoring item of [availableItems] for each area of
     * [template].  Size and position constraints are applied based on portrait and width, height.
     * If an area cannot be filled, [score] is set to -100000.
     */
    internal constructor(section: Section, template: SectionPageTemplate, availableItems: List<FeedItem>, pagebox: SidebarGroup?, portrait: Boolean, width: Int, height: Int, preserveItemOrderStrictly: Boolean) {
        this.template = template
        this.section = section
        ad = null
        // A pagebox whose hint type is not listed in FeedItemValidator.pageboxTypes is dropped
        // here, so the area loop never considers it.
        this.pagebox = if (pagebox?.pageboxHints == null || FeedItemValidator.pageboxTypes.contains(pagebox.pageboxHints.type)) pagebox else null
        pageType = PageType.REGULAR
        franchiseMeta = null

        // Declared as List but built as an ArrayList, and appended to through casts in this
        // constructor.
        items = ArrayList(20)
        // Keys are "id|sourceURL". Only items with a non-null id are ever added, so an item with a
        // null id never counts as already seen.
        val attributionSeenSet = HashSet<String?>(items.size)
        val areas = ArrayList(template.getAreas(portrait))
        // Starts at one item per area; a status list in the first area raises it so that more
        // candidates are looked at.
        var numItemsToFill = areas.size

        // prefer to use the sections own ordering of items, but place a list of tweets in the first area of tweet list templates
        var startIndex = 0
        if (template.tweetList) {
            val displayMetrics = FlipboardManager.instance.resources.displayMetrics
            // The count shrinks when the user's font scale raises scaledDensity above density. For
            // example, density 2 and scaledDensity 2 give 6 status items, while scaledDensity 2.6
            // gives 6*2/2.6 = 4.6, which truncates to 4.
            val idealTweets = (6 * displayMetrics.density / displayMetrics.scaledDensity).toInt()
            val tweets = ArrayList<FeedItem>(idealTweets)
            // Scans at most three times the wanted count of candidates, for example the first 18
            // items when 6 statuses are wanted, before giving up on a list.
            val tweetMaxIndex = idealTweets * 3
            var tweetIndex = 0
            val numSectionItems = availableItems.size
            while (tweets.size < idealTweets && tweetIndex < tweetMaxIndex && tweetIndex < numSectionItems) {
                val item = availableItems[tweetIndex]
                if (item.isStatus) {
                    tweets.add(item)
                }
                tweetIndex++
            }
            // The list is used only when the full wanted count was found; otherwise the first area
            // is filled normally and startIndex stays 0.
            if (tweets.size >= idealTweets) {
                for (item in tweets) {
                    val id = item.id
                    if (id != null) {
                        // Marks the listed statuses as seen so that the area loop below cannot
                        // place them again.
                        attributionSeenSet.add("$id|${item.sourceURL}")
                    }
                }

                // the list of tweets fills the first area
                score += tweets.size * 1000

                // the first area holds all the tweets instead of a single item
                numItemsToFill--
                numItemsToFill += tweets.size

                // The synthetic item stands for the whole list in the first area and carries the
                // statuses in referredByItems.
                val group = FeedItem()
                group.type = "list"
                group.referredByItems = tweets
                (items as ArrayList<FeedItem>).add(group)

                // Makes the area loop start at area 1, because area 0 now holds the list.
                startIndex++
            }
        }

        // Find an item for each area
        val maxBlocksToFill = Math.min(numItemsToFill, availableItems.size)
        val availableItemsSubList = availableItems.subList(0, maxBlocksToFill)

        for (areaIndex in startIndex until areas.size) {
            val area: SectionPageTemplate.Area = areas[areaIndex]
            // With strict ordering the inner range is areaIndex until areaIndex+1, so area 2 can
            // only take candidate 2; otherwise every item in the prefix competes for every area.
            val maxIndex =
                if (preserveItemOrderStrictly) {
                    // don't allow later blocks to show up above earlier blocks
                    Math.min(areaIndex + 1, availableItemsSubList.size)
                } else {
                    availableItemsSubList.size
                }

            // Find the best FeedItems to go with that area in this Group
            var bestItemScore = Int.MIN_VALUE
            var bestItem: FeedItem? = null
            // Shadows the outer startIndex, which only chose the first area.
            val startIndex = if (preserveItemOrderStrictly) areaIndex else 0
            for (i in startIndex until maxIndex) {
                val item = availableItemsSubList[i]

                // No containers at the group level
                if (item.isAlbum || item.isGroup) {
                    continue
                }

                if (attributionSeenSet.contains("${item.id}|${item.sourceURL}")) {
                    // Skip content that has already been shown
                    continue
                }

                // This is a per-candidate score that shadows the group's score property; only the
                // winner's value is added to the group afterwards.
                var score = 0
                if (areas.size == 1 && item.pinnedNotification) {
                    // Penalize pinned notifications when there is only one area
                    score -= 50000
                }

                // make sure numbered sections that ignore item density remain mostly in correct order
                if (section.meta.numbered || section.contentService2 == "nytimes") {
                    if (areaIndex != i - startIndex) {
                        score -= 10000
                    }
                }

                // Numbered sections skip scoreItem entirely, so only the ordering and placement
                // penalties decide the winner.
                if (!section.meta.numbered) {
                    score += scoreItem(
                        width, height,
                        area,
                        section,
                        item /* may be a section! */,
                        portrait,
                        null
                    )
                }
                // Applies only on non-tablets and only to templates with more than one area.
                if (areas.size > 1 && FlipboardManager.instance.isNotTablet) {
                    // media items, and posts that would show a large image, are kept out of lower areas
                    val penalize = when {
                        item.isImage || item.isVideo || item.isAudio -> true
                        item.isPost -> {
                            val w = (width * area.width).toInt()
                            val h = (height * area.height).toInt()
                            // An area counts as top of page when it starts at y 0, spans the full
                            // width, and the template has at least 3 areas.
                            val isTopOfPageArea = area.getY(portrait) == 0f && area.getWidth(portrait) == 1f && areas.size >= 3
                            val layout = ItemPostView.LayoutPicker.chooseLayout(
                                w, h, h, item,
                                shouldFullBleedForPhone(item, area),
                                isTopOfPageArea,
                                false
                            )
                            // A post is treated like media when its chosen layout would show a
                            // full-bleed or top image.
                            layout == ItemPostView.ImageLayout.FULL_BLEED || layout == ItemPostView.ImageLayout.IMAGE_TOP
                        }
                        else -> false
                    }

                    // On templates with 4 or more areas the penalty is a flat -500 in any area. On
                    // smaller templates it is -10000 in any area after the second, or in the
                    // second area when that area is shorter than a third of the page.
                    if (penalize) {
                        if (areas.size >= 4) {
                            score -= 500
                        } else {
                            // keep the item out of lower areas
                            if (areaIndex == 1 && area.height < 0.33f || areaIndex > 1) {
                                score -= 10000
                            }
                        }
                        // On templates with fewer than 4 areas, flagged items in area 0 get +100
                        // instead.
                        if (areas.size < 4 && areaIndex == 0) {
                            // favor the first area on small templates
                            score += 100
                        }
                    }

                }

                // The first eligible candidate is always taken; after that a later item must score
                // strictly higher, so ties keep the earlier item.
                if (bestItem == null || score > bestItemScore) {
                    // Found a new highest ranking item
                    bestItemScore = score
                    bestItem = item
                }
            }

            // Add pagebox only if highest scoring with current scoring method
            var pageboxScore: Int
            // The pagebox is weighed in every area until it has been placed once.
            if (this.pagebox == null || isPageboxUsed) {
                // don't use pagebox
            } else {
                // favor the right edge of the page for the pagebox
                pageboxScore = if (area.x == 0f) {
                    -10000
                } else {
                    20000
                }
                if (area.x + area.width > 0.95) {
                    pageboxScore += 20000
                }
                val res = FlipboardManager.instance.resources
                // Area size converted to dp for the size checks below.
                val w = (area.width * width / res.displayMetrics.density).toInt()
                val h = (area.height * height / res.displayMetrics.density).toInt()
                // List pageboxes want a width of 300 to 500 dp and a height of 500 to 900 dp. For
                // example, 400 by 600 dp keeps its full placement score.
                if (this.pagebox.pageboxHints.type == "pageboxList") {
                    if (w < 300) {
                        pageboxScore -= 30000
                    }
                    if (w > 500) {
                        pageboxScore -= 30000
                    }
                    if (h < 500) {
                        pageboxScore -= 60000
                    }
                    if (h > 900) {
                        pageboxScore -= 10000
                    }
                } else {
                    // Other pageboxes want an area of 150000 to 450000 square dp; for example, 360
                    // by 640 gives 230400, which passes.
                    val size = w*h
                    if (size < 150000 || size > 450000) {
                        pageboxScore -= 50000
                    }
                }

                // The pagebox replaces the best item only when its score is strictly higher. It is
                // then added as a synthetic "pagebox" item that carries the sidebar's group id and
                // hint type.
                if (pageboxScore > bestItemScore) {
                    val magazine = FeedItem()
                    magazine.type = "pagebox"
                    magazine.id = this.pagebox.groupId
                    magazine.groupId = this.pagebox.groupId
                    val type = this.pagebox.pageboxHints.type

                    magazine.sidebarType = type
                    bestItem = magazine
                    isPageboxUsed = true
                    bestItemScore = pageboxScore
                }
            }

            // No candidate survived and no pagebox won: the range was empty, or every item was a
            // container or already seen. The group is marked with -100000 and the remaining areas
            // stay unfilled, so items can end up shorter than the area count.
            if (bestItem == null) {
                // We were unable to populate one or more areas of the group.  Give up.
                this.score = -100000
                break
            }
            // Each area adds at least -100000, so a -1000000 rejection from scoreItem adds only
            // -100000 to the group.
            val cappedScore = Math.max(-100000, bestItemScore)
            score += cappedScore

            // Add the best item found to this group and keep looking for the next area
            (items as ArrayList<FeedItem>).add(bestItem)
            // Recording the winner keeps it out of all later areas of this group.
            val bestItemId = bestItem.id
            if (bestItemId != null) {
                attributionSeenSet.add("$bestItemId|${bestItem.sourceURL}")
            }
        }
    }

    /**
     * Uses the area's portrait full-bleed flag or the item's wish for a full page, and in both
     * cases only when the item can show a full-bleed image at the area's fractional size.
     */
    private fun shouldFullBleedForPhone(item: FeedItem, area: SectionPageTemplate.Area): Boolean {
        return (area.fullBleedPortrait || item.wantsFullPage) && item.canShowFullBleedImage(
            area.width,
            area.height
        )
    }

    /**
     * Placeholder page with the default template, no items, no section and score 0.
     */
    constructor(type: PageType) {
        pageType = type
        template = PageGroupFactory.templateDefault
        section = null
        pagebox = null
        items = emptyList()
        ad = null
    }

    /**
     * Builds a page that holds only the pagebox, as the same kind of synthetic "pagebox" item the
     * layout constructor creates, and marks the pagebox as used.
     */
    constructor(section: Section, pagebox: SidebarGroup) {
        template = PageGroupFactory.templateDefault
        this.section = section
        this.pagebox = pagebox
        isPageboxUsed = true
        this.pageType = PageType.REGULAR
        val magazine = FeedItem()
        magazine.type = "pagebox"
        magazine.id = pagebox.groupId
        magazine.groupId = pagebox.groupId
        magazine.sidebarType = pagebox.pageboxHints.type
        items = ArrayList(StringUtils.asList(magazine))
        ad = null
    }

    /**
     * Stores the given list as it is and adds 10 points per item, so 5 items score 50.
     */
    constructor(section: Section, template: SectionPageTemplate, item: List<FeedItem>, pageType: PageType) {
        this.template = template
        items = item
        score += item.size*10
        this.section = section
        pagebox = null
        this.pageType = pageType
        franchiseMeta = null
        ad = null
    }

    /**
     * [Parcelable] Constructor
     */
    constructor(parcel: Parcel) {
        // The bundle is read with this class's loader. Missing page type, template name or item
        // ids throw IllegalArgumentException, and so does an unknown page type name through
        // valueOf.
        val bundle: Bundle = parcel.readBundle(Group::class.java.classLoader) ?: throw IllegalArgumentException("Missing bundle in parcel")
        val templateName: String? = bundle.getString("template")
        val itemIds: Array<String>? = bundle.getStringArray("itemIds")
        val sectionId = bundle.getString("sectionId")

        pageType = PageType.valueOf(bundle.getString("pageType") ?: throw IllegalArgumentException("Missing page type in parcel"))
        if (templateName != null && itemIds != null) {
            // A template name that no longer resolves is logged with the name and then thrown.
            template = FlipboardManager.instance.findSectionPageTemplate(templateName)
                ?: throw IllegalArgumentException("Couldn't find template").also {
                    CrashlyticsLogger.logException(it, "Template name was $templateName")
                }
            items = ArrayList(itemIds.size)
            // Prefers the current user's section with this remote id; otherwise builds a new
            // Section from the id alone, and leaves it null when no id was stored.
            section = FlipboardManager.instance.currentUser.findSectionByRemoteId(sectionId) ?: sectionId?.let {
                Section(it, null, null, null, null, false)
            }
            // Without a section no ids are looked up, so items stays empty.
            if (section != null) {
                for (itemId in itemIds) {
                    // An id missing from the section is taken to be the pagebox item. The stored
                    // pagebox string is decoded once and then removed, so only the first missing
                    // id can use it, and later misses are dropped.
                    var item = section.findItemInAll(itemId)
                    if (item == null) {
                        bundle.getString("pageboxItem")?.let {
                            item = BinaryDecoder.decode(it, FeedItem::class.java)
                        }
                        bundle.remove("pageboxItem")
                    }
                    if (item != null) {
                        (items as ArrayList<FeedItem>).add(item!!)
                    }
                }
            }
            // The stored score is restored rather than recomputed.
            score = bundle.getInt("score")
            pagebox = bundle.getString("pagebox")?.let {
                BinaryDecoder.decode(it, SidebarGroup::class.java)
            }
            bundle.getBundle("franchiseMeta")?.let {
                franchiseMeta = FranchisePageArgs.fromBundle(it)
            }
        } else {
            throw IllegalArgumentException("Not enough information to unparcel group")
        }
        // The ad slot is never parceled, so a restored AD page has a null ad.
        ad = null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        val s = StringBuilder(template.name).apply {
            append("franchise: ")
            append(franchiseMeta?.item?.id ?: "none")
        }
        items.forEachIndexed { index, item ->
            with(s) {
                append("\tItem ")
                append(index + 1)
                append(": ")
                append(item.type)
                append(", ")
                append(item.getItemTitle())
                append(", ")
                append(item.id)
            }
        }
        return s.toString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val bundle = Bundle().apply {
            putString("template", template.name)
            // Only items with a non-null type take a slot, packed at the front; the unused slots
            // at the end stay null.
            val itemIds = arrayOfNulls<String>(items.size)
            var itemIndex = 0
            items.forEach { item ->
                if (item.type != null) {
                    itemIds[itemIndex] = item.id
                    itemIndex++
                    if (item.isPagebox) {
                        // The reader decodes this string with BinaryDecoder, so the item's
                        // toString must produce that encoding. If there are several pagebox items,
                        // the last one overwrites the earlier ones.
                        putString("pageboxItem", item.toString())
                    }
                }
            }
            putStringArray("itemIds", itemIds)
            putInt("score", score)
            section?.let {
                // Only the remote id is stored; the reading constructor finds or rebuilds the
                // Section from it.
                putString("sectionId", it.remoteId)
            }
            pagebox?.let {
                putString("pagebox", it.toString())
            }
            franchiseMeta?.let {
                putBundle("franchiseMeta", it.toBundle())
            }
            putString("pageType", pageType.name)
        }
        dest.writeBundle(bundle)
    }

    /**
     * Bounds in dp for scoreSizeConstraints. Each setter clamps the value to the page size, so
     * with a page width of 411, setting minWidth to 450 stores 411. Bounds that are never set stay
     * 0, so scoreSizeConstraints counts any positive size as too wide or too tall against them.
     */
    class SizeConstraints constructor(private val pageWidth: Int, private val pageHeight: Int) {
        var minWidth: Int = 0
            set(value) {
                field = Math.min(value, pageWidth)
            }

        var maxWidth: Int = 0
            set(value) {
                field = Math.min(value, pageWidth)
            }

        var minHeight: Int = 0
            set(value) {
                field = Math.min(value, pageHeight)
            }

        var maxHeight: Int = 0
            set(value) {
                field = Math.min(value, pageHeight)
            }
    }

    /**
     * AD is set by the ad constructor and REGULAR by the layout and pagebox constructors; the
     * other constructors take the type from the caller.
     */
    enum class PageType {
        REGULAR, LOADING, NO_CONTENT, AD, FAVORITE_COVER
    }

    companion object {

        /**
         * Used as characters per line = width * 1.8 / text height; for example, a width of 360 and
         * a text height of 20 give 32 characters per line.
         */
        const val HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO = 1.8

        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(parcel: Parcel): Group {
                return Group(parcel)
            }

            override fun newArray(size: Int): Array<Group?> {
                return arrayOfNulls(size)
            }
        }

        // Set to true to collect the reasons behind each score for debugging.
        private const val DEBUG_SCORING = false

        /**
         * Treats a line as holding width / size / 0.8 characters, with at least one line, and
         * returns lines * width * size * scaledDensity / density for the minimum size first and
         * then the maximum. For example, 100 characters at width 300 and size 20 give 18
         * characters per line, 6 lines, and 36000 when scaledDensity equals density. The result is
         * an area product, not a text size.
         */
        private fun fitTextSize(text: CharSequence, availableWidthPx: Int, maxTextSizeResId: Int, minTextSizeResId: Int): TextSizeRange {
            val res = FlipboardManager.instance.resources
            val m = res.displayMetrics
            val d = m.density
            val maxTextSizeDp = (res.getDimensionPixelSize(maxTextSizeResId) / d).toInt()
            val minTextSizeDp = (res.getDimensionPixelSize(minTextSizeResId) / d).toInt()

            val maxLinesAtMaxSize = Math.max(Math.ceil((text.length.toFloat() / (availableWidthPx / maxTextSizeDp.toFloat() / 0.8f).toInt()).toDouble()).toInt(), 1)
            val maxHeightAtMaxSize = (maxLinesAtMaxSize * availableWidthPx.toFloat() * maxTextSizeDp * m.scaledDensity / d).toInt()

            val maxLinesAtMinSize = Math.max(Math.ceil((text.length.toFloat() / (availableWidthPx / minTextSizeDp.toFloat() / 0.8f).toInt()).toDouble()).toInt(), 1)
            val maxHeightAtMinSize = (availableWidthPx.toFloat() * maxLinesAtMinSize * minTextSizeDp * m.scaledDensity / d).toInt()

            return TextSizeRange(maxHeightAtMinSize, maxHeightAtMaxSize)
        }

        /**
         * Does nothing unless DEBUG_SCORING is on. Entries are comma-separated, and positive
         * values get a "+", as in "aspect+200".
         */
        fun appendReason(builder: StringBuilder?, value: Int, reason: String) {
            if (DEBUG_SCORING && builder != null) {
                if (builder.isNotEmpty()) {
                    builder.append(", ")
                }
                builder.append(reason)
                builder.append(if (value > 0) "+" else "")
                builder.append(value)
            }
        }

        /**
         * Score an image based on aspect ratio. The reason argument is optional. If passed
         * it will be appended with details of the score to help with debugging.
         */
        private fun scoreImageAspect(item: FeedItem, width: Int, height: Int, reason: StringBuilder?): Int {
            // Images whose stored width or height is 0 are scored as if they were 480 by 320.
            val image = item.availableImage
            val availableAspect = width.toFloat() / height
            var imageAspect: Float
            var imageWidth = if (image != null) image.original_width.toFloat() else 0f
            var imageHeight = if (image != null) image.original_height.toFloat() else 0f
            if (image != null && (image.original_width == 0 || image.original_height == 0)) {
                imageWidth = 480f
                imageHeight = 320f
            }

            var score: Int

            if (imageWidth > 0 && imageHeight > 0) {
                imageAspect = imageWidth / imageHeight
                // Positive when the image is wider than the space. For example, an image of aspect
                // 1.5 in an area of aspect 1.0 gives 0.5: -50/0.5 = -100, plus 100/0.5 = 200, for
                // a total of 100.
                val aspectDiff = imageAspect - availableAspect

                if (aspectDiff > 0.2) {
                    score = (-50 / Math.max(0.07, (1 - aspectDiff).toDouble())).toInt()
                    appendReason(reason, score, "wrongaspect-too-tall,diff=$aspectDiff")
                } else {
                    score = 0
                }

                // Images that are too tall for the space are penalised steeply, and a near match
                // is rewarded steeply. A diff of -0.5 gives -600/0.5 = -1200, while a diff of 0
                // gives 100/0.07 = 1428.
                if (aspectDiff < -0.07) {
                    val score2 = (-600 / Math.max(0.01, (1 + aspectDiff).toDouble())).toInt()
                    score += score2
                    appendReason(reason, score2, "wrongaspect-too-short,diff=$aspectDiff")
                } else {
                    val score2 = (100 / Math.max(0.07, aspectDiff.toDouble())).toInt()
                    score += score2
                    appendReason(reason, score2, "aspect,diff=$aspectDiff")
                }

                // subscore the number of available pixels
                val xScale = width.toFloat() / imageWidth
                val yScale = height.toFloat() / imageHeight
                // allow up to 3x magnification, don't reward higher (causes images that fill the area to win the scoring)
                if (xScale > 3 && xScale > yScale) {
                    val score3 = (-100 * xScale).toInt()
                    score += score3
                    appendReason(reason, score3, "lowQuality")
                } else if (yScale > 3) {
                    val score3 = (-100 * yScale).toInt()
                    score += score3
                    appendReason(reason, score3, "lowQuality")
                }
            } else {
                // no available image
                score = -2 * Math.max(width, height)
                appendReason(reason, score, "noImage")
            }
            return score
        }

        /**
         * Starts from 150. It costs 500 per dp below a minimum and 50 per dp above a maximum, so
         * 280 dp wide against a minimum of 300 adds -10000, while 500 dp against a maximum of 450
         * adds -2500.
         */
        private fun scoreSizeConstraints(widthDp: Int, heightDp: Int, sc: SizeConstraints, reason: StringBuilder?, reasonTag: String?): Int {
            val baseScore = 150
            appendReason(reason, baseScore, "$reasonTag-base")
            var score = baseScore
            if (widthDp < sc.minWidth) {
                val score2 = 500 * (widthDp - sc.minWidth)
                score += score2
                appendReason(reason, score2, "tooNarrow")
            } else if (widthDp > sc.maxWidth) {
                val score2 = 50 * (sc.maxWidth - widthDp)
                score += score2
                appendReason(reason, score2, "tooWide")
            }

            if (heightDp < sc.minHeight) {
                val score2 = 500 * (heightDp - sc.minHeight)
                score += score2
                appendReason(reason, score2, "tooShort")
            } else if (heightDp > sc.maxHeight) {
                val score2 = 50 * (sc.maxHeight - heightDp)
                score += score2
                appendReason(reason, score2, "tooTall")
            }
            return score
        }

        /**
         * Score a singular [FeedItem] for placement on a [SectionPageTemplate.Area].
         *
         * If you add new [FeedItem] of some type and it's not reached in the if/else chain, you should add it
         */
        fun scoreItem(sw: Int, sh: Int, area: SectionPageTemplate.Area, section: Section,
                      item: FeedItem, portrait: Boolean, reason: StringBuilder?): Int {
            var score: Int
            // The prominence override changes only this local value, and only for item types
            // outside the fixed-density group below.
            var itemProminence = item.prominence
            val prominenceOverride = section.prominenceOverride
            // Override card density
            val densityModifier: Float =
                if (item.isNativeAd || item.isVideo || item.isSection || item.isAudio) {
                    // These item types keep the default density
                    1.0f
                } else {
                    if (prominenceOverride != null) {
                        if (prominenceOverride == "highDensity")
                            itemProminence = 0.3f
                        else if (prominenceOverride == "lowDensity")
                            itemProminence = 0.6f
                    }

                    // Prominence above 0.5 maps to 1.5 - p, otherwise to 2 - 2p. For example, 0.3
                    // gives 1.4, 0.6 gives 0.9 and 0.5 gives 1.0; lower prominence makes the area
                    // look larger to the checks below.
                    if (itemProminence > MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION) 1.5f - itemProminence else 2f - itemProminence * 2
                }

            val areaWidth = area.getWidth(portrait)
            val areaHeight = area.getHeight(portrait)

            val w = areaWidth * sw
            val h = areaHeight * sh

            val res = FlipboardManager.instance.resources
            val density = res.displayMetrics.density
            // the density modifier scales the area
            val densityFactor = densityModifier
            val modifiedContainerWidth = (w * densityFactor).toInt()
            var modifiedContainerHeight = (h * densityFactor).toInt()

            // The whole page in dp. It only serves as the clamp for SizeConstraints; the area
            // checks use widthDp and heightDp.
            val containerWidth = (sw / density).toInt()
            val containerHeight = (sh / density).toInt()
            val widthDp = (modifiedContainerWidth / density).toInt()
            val heightDp = (modifiedContainerHeight / density).toInt()

            // Returns at once, so no type-specific scoring runs.
            if (widthDp <= 0 || heightDp <= 0) {
                // too small to display any images!
                score = -50000
                appendReason(reason, score, "noRoom")
                return score
            }

            score = 0
            // Pages shorter than 275 dp are penalised by 10 per missing dp on top of -1000; for
            // example, 250 dp gives -1250.
            if (containerHeight < 275) {
                score = -1000 - (275 - containerHeight) * 10
                appendReason(reason, score, "too narrow")
            }

            val areaFullBleed = portrait && area.fullBleedPortrait || !portrait && area.fullBleedLandscape
            val displayMetrics = res.displayMetrics

            // Adds a size score but does not return, so a roundup item is still scored again by
            // the type chain below. Only minimums are set here.
            if (item.isRoundUp) {
                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                sizeConstraints.minWidth = 320
                sizeConstraints.minHeight = 480
                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)
            }

            val captionItem = item.captionItem
            var hasCaptionWithProminence = false
            val captionText = captionItem?.text
            if (captionText != null && !captionText.isBlank()) {
                // Uses the item's own prominence, not the overridden value.
                hasCaptionWithProminence = item.prominence >= MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION
            }

            val firstItem = with(SectionItemUtils) { item.unwrapActivityItem() }

            // Requires the config flag, a status item that is not from a third-party service, and
            // an area that fills the page height (and the width on non-tablets). Otherwise
            // -1000000 is returned, and the layout constructor caps that at -100000 for the area.
            if (ConfigSettingStore.currentConfig().enableVenetiaNotes && !firstItem.isFromThirdPartyService && firstItem.isStatus) {
                // Item is a Venetia Note
                if (areaHeight < 1f || (FlipboardManager.instance.isNotTablet && areaWidth < 1f)) {
                    // Venetia Notes only go into areas that fill the page height (and the width on phones)
                    score -= 1000000
                    return score
                }

                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                sizeConstraints.minWidth = 360
                sizeConstraints.minHeight = 400
                sizeConstraints.maxWidth = 450
                sizeConstraints.maxHeight = 600
                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)
                return score
            } else if (item.isStatus) {
                // reward wide areas and penalize tall areas for status items
                val aspect = modifiedContainerWidth.toFloat() / modifiedContainerHeight
                // Status items gain 200 in areas wider than 1.2 and lose 200 in areas narrower
                // than 0.8.
                if (aspect > 1.2f) {
                    score += 200
                    appendReason(reason, 200, "wide")
                }
                if (aspect < 0.8f) {
                    score -= 200
                    appendReason(reason, -200, "tall")
                }

                val original = item.findOriginal()

                var text: CharSequence? = original.plainText
                // Falls back to the first URL when the status has no text; with neither, it costs
                // -10000.
                if (text == null || text.length == 0) {
                    text = original.urls?.firstOrNull()
                }
                if (text != null) {
                    var minTextSizeSmallDp = 0
                    var maxTextSizeSmallDp = 0
                    val textSizeRange: TextSizeRange = fitTextSize(text, widthDp, R.dimen.section_status_text_large, R.dimen.text_size_medium)
                    val minTextSizeDp = textSizeRange.minimumTextSizeDp
                    val maxTextSizeDp = textSizeRange.maximumTextSizeDp

                    // Despite its name, this holds the height left for text: heightDp minus fixed
                    // allowances for attribution, retweet and double-chin space, then minus twice
                    // the item spacing, with a floor of 1.
                    var widthRemainingForText = heightDp - 50
                    if (original.hasRetweetAttribution()) {
                        widthRemainingForText -= 15
                    }
                    widthRemainingForText -= 60
                    if (item.hasDoubleChinAttribution()) {
                        // account for combo C and B chins
                        widthRemainingForText -= 90
                    }

                    val smallCaptionText = captionItem?.text
                    if (hasCaptionWithProminence && smallCaptionText != null) {
                        val captionTextRange = fitTextSize(smallCaptionText, widthDp, R.dimen.section_status_text_small, R.dimen.text_size_medium)
                        minTextSizeSmallDp = captionTextRange.minimumTextSizeDp
                        maxTextSizeSmallDp = captionTextRange.maximumTextSizeDp
                    }

                    val margin = (res.getDimensionPixelSize(R.dimen.item_space) / density * 2).toInt()
                    widthRemainingForText = Math.max(widthRemainingForText - margin, 1)
                    val numAllowableContainerImagePixels = widthDp * widthRemainingForText
                    // Integer division of the area product by the text estimates. For example,
                    // 120000 / 20000 gives 6 lines, which costs -10 * 6^1.1 = -71; values are
                    // capped at 100.
                    val numLines = (numAllowableContainerImagePixels / (maxTextSizeDp + maxTextSizeSmallDp)).toFloat()
                    if (numLines >= 4f) {
                        // area is much larger than the text needs
                        val scorenl = (-10 * Math.pow(Math.min(numLines, 100f).toDouble(), 1.1)).toInt()
                        score += scorenl
                        appendReason(reason, scorenl, "tooBig")
                    }

                    // When the minimum-size estimates fill more than 80% of the space the text is
                    // too cramped; for example, 108000 / 120000 = 0.9 gives -1350.
                    val ratioUsed = (minTextSizeDp.toFloat() + minTextSizeSmallDp) / numAllowableContainerImagePixels
                    if (ratioUsed > 0.8) {
                        val scorenl = (-1500 * ratioUsed).toInt()
                        score += scorenl
                        appendReason(reason, scorenl, "tooSmall")
                    }
                } else {
                    val scorenl = -10000
                    score += scorenl
                    appendReason(reason, scorenl, "noContent")
                }

                return score
            }

            val title = item.strippedTitle
            val excerpt = item.primaryItem.plainText

            if (item.isImage) {

                if (item.hasDoubleChinAttribution()) {
                    // reserve space for B style chin
                    modifiedContainerHeight -= (90 * density).toInt()
                }

                if (title != null) {
                    val textHeight = if (FlipboardManager.instance.isTablet) res.getDimensionPixelSize(R.dimen.section_item_text_normal) else res.getDimensionPixelSize(R.dimen.section_status_text_small)

                    // Each text line of title and excerpt takes its pixel height off the image
                    // space, so long titles push the image toward a wider aspect.
                    val lines = Math.ceil((title.length.toFloat() / (modifiedContainerWidth * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / textHeight).toInt()).toDouble())
                    modifiedContainerHeight -= lines.toInt() * textHeight
                }

                if (excerpt != null) {
                    val textHeight = res.getDimensionPixelSize(R.dimen.attribution_status_body)
                    val lines = Math.ceil((excerpt.length.toFloat() / (modifiedContainerWidth * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / textHeight).toInt()).toDouble())
                    modifiedContainerHeight -= lines.toInt() * textHeight
                }

                // reward layouts that give us the opportunity to be full bleed
                if (areaFullBleed && item.canShowFullBleedImage(areaWidth, areaHeight)) {
                    score += 250
                    appendReason(reason, 250, "full")
                    // reward images that have a nice big area without a chin. good for full bleed
                    modifiedContainerHeight += (54 * density).toInt()
                }

                // prefer items that are the same aspect ratio as the available space
                score += scoreImageAspect(item, modifiedContainerWidth, modifiedContainerHeight, reason)

            } else if (item.isPost) {

                val availableImage = item.availableImage

                val basePostScore = 150
                appendReason(reason, basePostScore, "post-base")
                score += basePostScore

                if (areaFullBleed && item.canShowFullBleedImage(areaWidth, areaHeight)) {
                    score += 100
                    appendReason(reason, 100, "full")
                }

                val minTitleHeight: Int
                val maxTitleHeight: Int
                if (title != null) {
                    val maxTitleTextHeightDp = (res.getDimensionPixelSize(R.dimen.section_post_title_large) / density).toInt()
                    val minTitleTextHeightDp = if (FlipboardManager.instance.isTablet) (res.getDimensionPixelSize(R.dimen.section_post_title_small_tablet) / density).toInt() else (res.getDimensionPixelSize(R.dimen.section_post_title_tiny) / density).toInt()

                    // Title estimates follow the same area product as fitTextSize but use the 1.8
                    // ratio. Here the line count is not raised to at least 1.
                    val linesAtMaxSize = Math.ceil((title.length.toFloat() / (widthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / maxTitleTextHeightDp).toInt()).toDouble()).toInt()

                    val maxHeightAtMaxSize = (linesAtMaxSize * widthDp.toFloat() * maxTitleTextHeightDp * displayMetrics.scaledDensity / density).toInt()

                    val linesAtMinSize = Math.ceil((title.length.toFloat() / (widthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / minTitleTextHeightDp).toInt()).toDouble()).toInt()

                    val maxHeightAtMinSize = (widthDp.toFloat() * linesAtMinSize * minTitleTextHeightDp * displayMetrics.scaledDensity / density).toInt()

                    minTitleHeight = maxHeightAtMinSize
                    maxTitleHeight = maxHeightAtMaxSize
                } else {
                    minTitleHeight = 0
                    maxTitleHeight = 0
                }

                var sniffableExcerptText = item.strippedExcerptText
                if (sniffableExcerptText == null) {
                    sniffableExcerptText = excerpt
                }

                val minExcerptHeight: Int
                val maxExcerptHeight: Int
                if (sniffableExcerptText != null) {
                    val maxTitleTextHeightDp = (res.getDimensionPixelSize(R.dimen.section_item_text_excerpt_large) / density).toInt()

                    val linesAtMaxSize = Math.ceil((sniffableExcerptText.length.toFloat() / (widthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / maxTitleTextHeightDp).toInt()).toDouble()).toInt()

                    val maxHeightAtMaxSize = (linesAtMaxSize * widthDp.toFloat() * maxTitleTextHeightDp * displayMetrics.scaledDensity / density).toInt()

                    val minTitleTextHeightDp = (res.getDimensionPixelSize(R.dimen.section_item_text_excerpt) / density).toInt()

                    // phones showing an image get fewer excerpt lines
                    val maxLines = if (!FlipboardManager.instance.isTablet && availableImage != null) 2 else 5

                    // Compares the line cap with characters per line, so the minimum estimate
                    // normally uses 2 lines on phones showing an image and 5 otherwise.
                    val minLines = Math.min(maxLines, (widthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / minTitleTextHeightDp).toInt())

                    val maxHeightAtMinSize = (minLines.toFloat() * minTitleTextHeightDp * widthDp.toFloat() * displayMetrics.scaledDensity / density).toInt()

                    minExcerptHeight = maxHeightAtMinSize
                    maxExcerptHeight = maxHeightAtMaxSize
                } else {
                    minExcerptHeight = 0
                    maxExcerptHeight = 0
                }

                var totalPostInfoHeightMax = maxTitleHeight + maxExcerptHeight

                // reserve room for the image
                if (availableImage != null && availableImage.hasValidDimensions() && itemProminence > MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) {
                    val iImage = Math.min(modifiedContainerWidth, 2 * availableImage.original_width)
                    val imageArea = iImage.toDouble() * (iImage / availableImage.original_width * availableImage.original_height)

                    totalPostInfoHeightMax += Math.max((imageArea / density.toDouble() / density.toDouble()).toInt(), 300 * 800)
                }

                val showDoubleChin = item.hasDoubleChinAttribution() || (itemProminence >= MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION && item.primaryItem !== item)
                // Only phones showing a double chin lose height: 180 dp with double-chin
                // attribution, otherwise 100, plus 140 more for a service item that has an
                // excerpt.
                val amIPhoneSmall = FlipboardManager.instance.isNotTablet && showDoubleChin

                var fullHeight = heightDp
                var extraBig = 0
                var maxSmallTextSizeDp = 0
                if (amIPhoneSmall) {
                    fullHeight = if (item.hasDoubleChinAttribution()) {
                        heightDp - 180
                    } else {
                        heightDp - 100
                    }
                    if (item.hasServiceItem() && excerpt != null && !excerpt.isBlank()) {
                        fullHeight -= 140
                    }
                    val smallCaptionText = captionItem?.text
                    if (hasCaptionWithProminence && smallCaptionText != null) {
                        val smallTextRange: TextSizeRange = fitTextSize(smallCaptionText, widthDp, R.dimen.section_status_text_small, R.dimen.text_size_medium)

                        extraBig = smallTextRange.minimumTextSizeDp
                        maxSmallTextSizeDp = smallTextRange.maximumTextSizeDp
                    }
                }

                val fullArea = (widthDp * fullHeight).toFloat()
                // A ratio of 1 or more means the area is larger than the estimated content needs.
                val spaceRatio = fullArea / (totalPostInfoHeightMax.toFloat() + maxSmallTextSizeDp)

                // Areas wider or taller than 1000 dp cost 100 per extra dp.
                val excessWidth = widthDp - 1000
                if (excessWidth > 0) {
                    val scorenl = -100 * excessWidth
                    score += scorenl
                    appendReason(reason, scorenl, "tooWide($excessWidth)")
                }

                val excessHeight = heightDp - 1000
                if (excessHeight > 0) {
                    val scorenl = -100 * excessHeight
                    score += scorenl
                    appendReason(reason, scorenl, "tooTall($excessHeight)")
                }

                if (fullHeight <= 0) {
                    // We have no height to work with
                    score -= 100000
                    appendReason(reason, -100000, "noHeight")
                } else if (spaceRatio >= 1) {
                    // more room than the content needs
                    val scorenl = (-500 * Math.min(spaceRatio - 1, 18f)).toInt()
                    score += scorenl
                    appendReason(reason, scorenl, "tooBig($spaceRatio)")
                } else {
                    val minTextHeight = (minTitleHeight + minExcerptHeight).toFloat()
                    val averageAspect = if (FlipboardManager.instance.isTablet) 87500f else 55000f
                    // Adds a fixed image allowance of 87500 on tablets or 55000 on phones when the
                    // item has an image URL and a prominence above 0.25, then divides by the full
                    // area.
                    val ratioUsedMax = ((if (item.imageUrl != null && itemProminence > MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) minTextHeight + averageAspect else minTextHeight) + extraBig) / fullArea

                    if (ratioUsedMax >= 0.5) {
                        // way too tight
                        val scorenl = (-100 / Math.max(1.5 - ratioUsedMax * 1.2, 0.01)).toInt()
                        score += scorenl
                        appendReason(reason, scorenl, "tooSmall($ratioUsedMax)")
                    }
                }

            } else if (item.isVideo) {

                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                sizeConstraints.minWidth = 325
                sizeConstraints.minHeight = 400
                sizeConstraints.maxWidth = 450
                sizeConstraints.maxHeight = 600

                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)

            } else if (item.isAudio) {

                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                sizeConstraints.minWidth = 300
                sizeConstraints.minHeight = 450
                sizeConstraints.maxWidth = 450
                sizeConstraints.maxHeight = 600

                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)

            } else if (item.isSection) {

                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                sizeConstraints.minWidth = 300
                // Sections need 500 dp of height on tablets and 450 dp on phones.
                sizeConstraints.minHeight = if (FlipboardManager.instance.isTablet) 370 + 130 else 300 + 150
                sizeConstraints.maxWidth = 450
                sizeConstraints.maxHeight = 600

                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)

            } else if (item.isNativeAd) {

                val flintAd = item.flintAd
                // A plain or magazine native ad is scored as the item it refers to plus 100. This
                // assignment replaces the earlier short-page penalty, which the recursive call
                // computes again. A missing refersTo throws IllegalStateException.
                if (flintAd == null || "magazine" == flintAd.sub_type) {
                    // score the content item the ad refers to
                    val refersTo = item.refersTo ?: throw IllegalStateException("Missing content item for native ad")
                    val nativeAdBaseScore = 100
                    val nativeAdScore = scoreItem(sw, sh, area, section, refersTo, portrait, reason)
                    score = nativeAdScore + nativeAdBaseScore
                    appendReason(reason, nativeAdBaseScore, "native ad")

                    // deal with the cases where height is just a little bit too small
                    val pageHeightMin = 310 - 20

                    // Heights below 290 dp cost 50 per missing dp.
                    if (heightDp < pageHeightMin) {
                        val scorenl = 50 * (heightDp - pageHeightMin)
                        score += scorenl
                        appendReason(reason, scorenl, "tooSmall nativeAd")
                    }

                } else {
                    // Wrapped native ad

                    val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                    sizeConstraints.minWidth = 300
                    sizeConstraints.minHeight = 305
                    sizeConstraints.maxWidth = 450
                    sizeConstraints.maxHeight = 450

                    val contentItem = item.refersTo ?: throw IllegalStateException("Missing content item for native ad")

                    // Get aspect ratio for availableImage or DFP video, if present
                    val availableImage = contentItem.availableImage
                    var excerptHeight = 0

                    // Include guesstimate of how tall the excerpt might be
                    val excerptText = contentItem.strippedExcerptText ?: contentItem.subtitle
                    if (excerptText != null && excerptText.isNotEmpty()) {
                        val linespace = (res.getDimensionPixelSize(R.dimen.section_item_text_excerpt) / density).toInt()
                        val lines = Math.ceil((excerptText.length.toFloat() / (widthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / linespace).toInt()).toDouble()).toInt()
                        excerptHeight = linespace * lines
                    }

                    // Height bounds follow the content's image. For example, a width of 360 dp and
                    // an aspect of 1.5 give 240 dp, so the bounds become 390 to 540 dp plus the
                    // excerpt estimate, each clamped to the page height.
                    if (availableImage != null && availableImage.aspectRatio() > 0f) {
                        val minHeightImage = (widthDp / availableImage.aspectRatio()).toInt()
                        sizeConstraints.minHeight = minHeightImage + 150 + excerptHeight
                        sizeConstraints.maxHeight = minHeightImage + 300 + excerptHeight
                    } else {
                        val dfpMediaContent = contentItem.dfpMediaContent
                        if (dfpMediaContent != null && dfpMediaContent.hasVideoContent()) {
                            // A video aspect of 0 is treated as 1.77.
                            val aspectRatio = if (dfpMediaContent.aspectRatio == 0f) 1.77f else dfpMediaContent.aspectRatio
                            val minHeightVideo = (widthDp / aspectRatio).toInt()
                            sizeConstraints.minHeight = minHeightVideo + 150 + excerptHeight
                            sizeConstraints.maxHeight = minHeightVideo + 300 + excerptHeight
                        }
                    }

                    score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)
                }

            } else if (item.isRateMe) {

                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                sizeConstraints.minWidth = 360
                sizeConstraints.minHeight = 225 + 85
                sizeConstraints.maxWidth = 600
                sizeConstraints.maxHeight = 300 + 80

                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)

            } else if (item.isVideoAd) {

                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                sizeConstraints.minWidth = 300
                sizeConstraints.minHeight = 450
                sizeConstraints.maxWidth = 450
                sizeConstraints.maxHeight = 600

                if (item.vast != null) {
                    // Adjust size constraints based on video aspect ratio
                    val maxRes = item.vast.mediaFiles().pickLargestMp4()
                    // Height bounds follow the largest MP4's shape at the area width. For example,
                    // 1280 by 720 at 360 dp gives 202 to 352 dp.
                    if (maxRes != null && maxRes.width > 0 && maxRes.height > 0) {
                        sizeConstraints.minWidth = Math.min(widthDp, 300)
                        sizeConstraints.maxWidth = Math.min(widthDp, 450)
                        sizeConstraints.minHeight = maxRes.height * widthDp / maxRes.width
                        sizeConstraints.maxHeight = maxRes.height * widthDp / maxRes.width + 150
                    }
                }

                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)

            } else if (item.isMraidAd) {
                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                sizeConstraints.minWidth = 300
                sizeConstraints.minHeight = 300
                sizeConstraints.maxWidth = 360
                sizeConstraints.maxHeight = 350

                val adSize = item.getSize()

                if (adSize != null) {
                    // A known ad size replaces the default height bounds with the ad height plus
                    // 50 to plus 100 dp.
                    sizeConstraints.minHeight = adSize.height + 50
                    sizeConstraints.maxHeight = adSize.height + 100
                }

                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)

            } else if (item.isMraidAdx) {
                val sizeConstraints = SizeConstraints(containerWidth, containerHeight)
                // Width and height bounds come from the item's own ad size limits, with 50 dp
                // added to the heights.
                sizeConstraints.minWidth = item.minDfpAdWidth
                sizeConstraints.minHeight = item.minDfpAdHeight + 50    // account for chin
                sizeConstraints.maxWidth = item.maxDfpAdWidth
                sizeConstraints.maxHeight = item.maxDfpAdHeight + 50

                score += scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)

            } else {
                // Unsupported type, shouldn't have been scored
                score -= 10000
                appendReason(reason, -10000, "unknown item type")
            }
            return score
        }

        /**
         * Above this prominence, density follows 1.5 - p, and the item's caption counts when
         * scoring.
         */
        private const val MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION = 0.5f
        /**
         * Posts reserve image space only above this prominence.
         */
        private const val MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE = 0.25f

        /**
         * Holds the two fitTextSize results, first the estimate at the minimum text size and then
         * at the maximum. Both are width-times-lines-times-size products that callers compare
         * against area products, not text sizes.
         */
        class TextSizeRange(val minimumTextSizeDp: Int, val maximumTextSizeDp: Int)
    }
}

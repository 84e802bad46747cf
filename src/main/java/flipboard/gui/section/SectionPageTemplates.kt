/*
 * Builds the page layouts of paginated sections as SectionPageTemplate values. Each layout is a
 * list of item types plus areas given as fractions of the page (x, y, width, height, from 0 to 1),
 * with an optional landscape set and dp size limits. The private area and template helpers fill in
 * defaults so each layout stays short. templates holds the layouts offered by page size through
 * templatesForSize. allTemplates adds the special-page layouts and the FavoriteCoverTemplates
 * covers, so find can resolve any of them by name. DeviceTemplate picks its phone or tablet form
 * each time it is asked.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area
import flipboard.service.FlipboardManager

/**
 * The page layouts of paginated sections. [templates] are the layouts the pager picks from by
 * score; the others are used for special pages (numbered lists, franchises, videos, covers).
 */
object SectionPageTemplates {

    /**
     * The single fullBleed argument fills both boolean positions of Area that follow the size, and
     * the third boolean is always false, so no area built here can set them apart.
     */
    private fun area(x: Float, y: Float, width: Float, height: Float, fullBleed: Boolean = false) =
        Area(x, y, width, height, fullBleed, fullBleed, false)

    /**
     * Maps named arguments onto SectionPageTemplate's positional order: name, description, types,
     * the four dp limits, maxFrequency, areas, areasLandscape, then the four flags. Every template
     * built here has exactly one type per area, in both orientations, e.g. twoStacked pairs its
     * two "half" types with its two half-page areas.
     */
    private fun template(
        name: String,
        description: String,
        types: List<String>,
        areas: List<Area>,
        areasLandscape: List<Area>? = null,
        minWidthDp: Int = 0,
        minHeightDp: Int = 0,
        maxWidthDp: Int = 0,
        maxHeightDp: Int = 0,
        maxFrequency: Float = 0f,
        firstPage: Boolean = false,
        firstPageForPriorityOrdered: Boolean = false,
        tweetList: Boolean = false,
        allowOverlayLogo: Boolean = false
    ) = SectionPageTemplate(
        name, description, types, minWidthDp, minHeightDp, maxWidthDp, maxHeightDp, maxFrequency,
        areas, areasLandscape, firstPage, firstPageForPriorityOrdered, tweetList, allowOverlayLogo
    )

    /** one item filling the page */
    @JvmField
    val defaultTemplate: SectionPageTemplate = template(
        "full", "One item on the whole page", listOf("full"),
        listOf(area(0f, 0f, 1f, 1f, fullBleed = true)),
        firstPage = true, firstPageForPriorityOrdered = true, allowOverlayLogo = true
    )

    /**
     * The same object as defaultTemplate, so a reference comparison against either name gives the
     * same answer.
     */
    @JvmField
    val DEFAULT_TEMPLATE: SectionPageTemplate = defaultTemplate

    /**
     * In portrait the two areas are the top and bottom halves; in landscape they become the left
     * and right halves. In each orientation the two areas together cover the whole page.
     */
    private val twoStacked = template(
        "two-stacked", "Two items above each other", listOf("half", "half"),
        listOf(area(0f, 0f, 1f, 0.5f), area(0f, 0.5f, 1f, 0.5f)),
        areasLandscape = listOf(area(0f, 0f, 0.5f, 1f), area(0.5f, 0f, 0.5f, 1f)),
        minHeightDp = 400, firstPage = true, firstPageForPriorityOrdered = true
    )

    /**
     * The heights add up to the whole page: 0.5 for the large item plus 0.25 for each small one.
     * Only the large area is full bleed. In landscape the large item takes the left half and the
     * small ones split the right half.
     */
    private val oneOverTwo = template(
        "one-over-two", "A large item above two small ones", listOf("half", "quarter", "quarter"),
        listOf(area(0f, 0f, 1f, 0.5f, fullBleed = true), area(0f, 0.5f, 1f, 0.25f), area(0f, 0.75f, 1f, 0.25f)),
        areasLandscape = listOf(area(0f, 0f, 0.5f, 1f, fullBleed = true), area(0.5f, 0f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f)),
        minHeightDp = 480, maxFrequency = 0.5f, firstPageForPriorityOrdered = true
    )

    /**
     * The thirds are float fractions, 1f / 3 each, with the last area starting at 2f / 3. The
     * three areas therefore reach the page end only up to float rounding.
     */
    private val threeStacked = template(
        "three-stacked", "Three items above each other", listOf("third", "third", "third"),
        listOf(area(0f, 0f, 1f, 1f / 3), area(0f, 1f / 3, 1f, 1f / 3), area(0f, 2f / 3, 1f, 1f / 3)),
        areasLandscape = listOf(area(0f, 0f, 1f / 3, 1f), area(1f / 3, 0f, 1f / 3, 1f), area(2f / 3, 0f, 1f / 3, 1f)),
        minHeightDp = 520, maxFrequency = 0.5f, firstPageForPriorityOrdered = true
    )

    /**
     * No landscape areas are given, so null is passed. The widths split as 0.6 for the large item
     * and 0.4 for the two stacked small ones.
     */
    private val oneBesideTwo = template(
        "one-beside-two", "A large item beside two small ones", listOf("half", "quarter", "quarter"),
        listOf(area(0f, 0f, 0.6f, 1f, fullBleed = true), area(0.6f, 0f, 0.4f, 0.5f), area(0.6f, 0.5f, 0.4f, 0.5f)),
        minWidthDp = 600, minHeightDp = 480, maxFrequency = 0.34f
    )

    /**
     * The areas are in reading order: top-left, top-right, bottom-left, bottom-right.
     */
    private val grid2x2 = template(
        "grid-2x2", "Four items in two rows of two", listOf("quarter", "quarter", "quarter", "quarter"),
        listOf(area(0f, 0f, 0.5f, 0.5f), area(0.5f, 0f, 0.5f, 0.5f), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f)),
        minWidthDp = 600, minHeightDp = 600, maxFrequency = 0.34f
    )

    /**
     * Four full-height columns a quarter wide, at x = 0, 0.25, 0.5 and 0.75. Only a minimum width
     * is set, and every other limit stays at the helper's zero default.
     */
    private val grid4x1 = template(
        "grid-4x1", "Four items side by side", listOf("quarter", "quarter", "quarter", "quarter"),
        listOf(area(0f, 0f, 0.25f, 1f), area(0.25f, 0f, 0.25f, 1f), area(0.5f, 0f, 0.25f, 1f), area(0.75f, 0f, 0.25f, 1f)),
        minWidthDp = 900
    )

    /**
     * The only layout with tweetList set. Its first type, "list", takes the top 0.6 of a portrait
     * page or the left half in landscape, and the item sits in the remaining area.
     */
    private val tweets = template(
        "tweets", "A list of status updates beside an item", listOf("list", "half"),
        listOf(area(0f, 0f, 1f, 0.6f), area(0f, 0.6f, 1f, 0.4f)),
        areasLandscape = listOf(area(0f, 0f, 0.5f, 1f), area(0.5f, 0f, 0.5f, 1f)),
        minWidthDp = 600, minHeightDp = 600, maxFrequency = 0.25f, tweetList = true
    )

    /** four stacked rows for numbered sections on tablets */
    @JvmField
    val numbered: SectionPageTemplate = template(
        "numbered", "Four numbered items above each other", listOf("numbered", "numbered", "numbered", "numbered"),
        listOf(area(0f, 0f, 1f, 0.25f), area(0f, 0.25f, 1f, 0.25f), area(0f, 0.5f, 1f, 0.25f), area(0f, 0.75f, 1f, 0.25f)),
        areasLandscape = listOf(area(0f, 0f, 0.5f, 0.5f), area(0.5f, 0f, 0.5f, 0.5f), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f)),
        firstPage = true, firstPageForPriorityOrdered = true
    )

    /** six numbered items for numbered sections on large tablets */
    @JvmField
    val tabletLargeNumbered: SectionPageTemplate = template(
        "numbered-large", "Six numbered items in two columns", List(6) { "numbered" },
        List(6) { i -> area((i % 2) * 0.5f, (i / 2) / 3f, 0.5f, 1f / 3) },
        areasLandscape = List(6) { i -> area((i % 3) / 3f, (i / 3) * 0.5f, 1f / 3, 0.5f) },
        firstPage = true, firstPageForPriorityOrdered = true
    )

    /** a franchise of videos: three equal rows */
    @JvmField
    val equalStack: SectionPageTemplate = template(
        "equal-stack", "Three equal rows of videos", listOf("video", "video", "video"),
        listOf(area(0f, 0f, 1f, 1f / 3), area(0f, 1f / 3, 1f, 1f / 3), area(0f, 2f / 3, 1f, 1f / 3)),
        areasLandscape = listOf(area(0f, 0f, 1f / 3, 1f), area(1f / 3, 0f, 1f / 3, 1f), area(2f / 3, 0f, 1f / 3, 1f))
    )

    /** a franchise with a cover item above two smaller ones */
    @JvmField
    val threeUpCover: SectionPageTemplate = template(
        "three-up-cover", "A cover item above two items side by side", listOf("cover", "quarter", "quarter"),
        listOf(area(0f, 0f, 1f, 0.6f, fullBleed = true), area(0f, 0.6f, 0.5f, 0.4f), area(0.5f, 0.6f, 0.5f, 0.4f)),
        areasLandscape = listOf(area(0f, 0f, 0.6f, 1f, fullBleed = true), area(0.6f, 0f, 0.4f, 0.5f), area(0.6f, 0.5f, 0.4f, 0.5f))
    )

    /** A template that has a phone and a tablet form. */
    class DeviceTemplate(val phone: SectionPageTemplate, val tablet: SectionPageTemplate) {
        // Reads isTablet on every call rather than once, so the result follows whatever the
        // manager reports at that moment.
        fun template(): SectionPageTemplate = if (FlipboardManager.instance.isTablet) tablet else phone
    }

    /** a franchise shown as a grid of four */
    @JvmField
    val fourUp = DeviceTemplate(
        template(
            "four-up", "Four items in two rows of two", List(4) { "grid" },
            List(4) { i -> area((i % 2) * 0.5f, (i / 2) * 0.5f, 0.5f, 0.5f) }
        ),
        template(
            "four-up-tablet", "Four items in two rows of two, one row in landscape", List(4) { "grid" },
            List(4) { i -> area((i % 2) * 0.5f, (i / 2) * 0.5f, 0.5f, 0.5f) },
            areasLandscape = List(4) { i -> area(i * 0.25f, 0f, 0.25f, 1f) }
        )
    )

    /** a page holding one video */
    @JvmField
    val VIDEO: SectionPageTemplate = template(
        "video", "One video on the whole page", listOf("video"),
        listOf(area(0f, 0f, 1f, 1f, fullBleed = true))
    )

    /** a page holding one sponsored storyboard */
    @JvmField
    val SPONSORED_STORYBOARD: SectionPageTemplate = template(
        "sponsored-storyboard", "One sponsored storyboard on the whole page", listOf("storyboard"),
        listOf(area(0f, 0f, 1f, 1f, fullBleed = true))
    )

    /** the cover page of a section shown in the home carousel */
    @JvmField
    val HOME_CAROUSEL: SectionPageTemplate = FavoriteCoverTemplates.triple

    /**
     * Private and absent from templates, so templatesForSize never offers it. It is reachable
     * through getStandardSquareTemplate and, by name, through find, because allTemplates includes
     * it.
     */
    private val standardSquare = template(
        "standard-square", "Square tiles of a discovery module", listOf("square"),
        listOf(area(0f, 0f, 1f, 1f))
    )

    /** the template whose discovery modules show square tiles */
    fun getStandardSquareTemplate(): SectionPageTemplate = standardSquare

    /** the templates the pager chooses pages from */
    @JvmField
    val templates: List<SectionPageTemplate> =
        listOf(defaultTemplate, twoStacked, oneOverTwo, threeStacked, oneBesideTwo, grid2x2, grid4x1, tweets)

    /** every template, also those of special pages */
    @JvmField
    val allTemplates: List<SectionPageTemplate> = templates + listOf(
        numbered, tabletLargeNumbered, equalStack, threeUpCover, fourUp.phone, fourUp.tablet, VIDEO, SPONSORED_STORYBOARD,
        standardSquare, FavoriteCoverTemplates.single, FavoriteCoverTemplates.triple, FavoriteCoverTemplates.discoModTemplate()
    ).distinct()

    /** the templates of [templates] that suit a page of [widthDp] x [heightDp] */
    @JvmStatic
    fun templatesForSize(widthDp: Int, heightDp: Int): List<SectionPageTemplate> =
        templates.filter { it.fits(widthDp, heightDp) }

    /** finds a template of [allTemplates] by name */
    @JvmStatic
    fun find(name: String?): SectionPageTemplate? = allTemplates.firstOrNull { it.name == name }
}

/**
 * The cover page of a favorite section in the home carousel.
 */
object FavoriteCoverTemplates {

    /**
     * A separate copy of the area helper, because the one in SectionPageTemplates is private. It
     * gives the same argument layout to Area.
     */
    private fun area(x: Float, y: Float, width: Float, height: Float, fullBleed: Boolean = false) =
        Area(x, y, width, height, fullBleed, fullBleed, false)

    /** the section's title (or one item) on the whole cover */
    @JvmField
    val single = SectionPageTemplate(
        "favorite-cover-single", "The section's cover with one item", listOf("cover"),
        0, 0, 0, 0, 0f, listOf(area(0f, 0f, 1f, 1f, fullBleed = true)), null,
        true, true, false, true
    )

    /** a large cover item above two smaller ones */
    @JvmField
    val triple = SectionPageTemplate(
        "favorite-cover-triple", "The section's cover with three items", listOf("cover", "half", "half"),
        0, 0, 0, 0, 0f,
        listOf(area(0f, 0f, 1f, 0.6f, fullBleed = true), area(0f, 0.6f, 1f, 0.2f), area(0f, 0.8f, 1f, 0.2f)),
        listOf(area(0f, 0f, 0.6f, 1f, fullBleed = true), area(0.6f, 0f, 0.4f, 0.5f), area(0.6f, 0.5f, 0.4f, 0.5f)),
        true, true, false, true
    )

    /**
     * Built positionally, in the order the template helper above uses. The four zeros are the dp
     * limits and 0f is maxFrequency. The trailing flags are firstPage true,
     * firstPageForPriorityOrdered true, tweetList false and allowOverlayLogo true. The cover takes
     * 0.55 of the height in portrait or of the width in landscape, and the discovery module takes
     * the other 0.45.
     */
    private val discoMod = SectionPageTemplate(
        "favorite-cover-disco", "The section's cover with an item above a discovery module", listOf("cover", "discovery"),
        0, 0, 0, 0, 0f,
        listOf(area(0f, 0f, 1f, 0.55f, fullBleed = true), area(0f, 0.55f, 1f, 0.45f)),
        listOf(area(0f, 0f, 0.55f, 1f, fullBleed = true), area(0.55f, 0f, 0.45f, 1f)),
        true, true, false, true
    )

    /** an item above a discovery module */
    @JvmStatic
    fun discoModTemplate(): SectionPageTemplate = discoMod
}

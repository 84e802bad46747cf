package flipboard.model

/**
 * A page layout of a paginated section: the areas (fractions of the page, 0..1) that the items of
 * one page fill, the page sizes in dp it suits, and how often and where it may be used. The same
 * fields as [com.flipboard.data.models.PageTemplate], in the form the section pager uses.
 */
class SectionPageTemplate(
    val name: String,
    val description: String,
    val types: List<String>,
    val minWidthDp: Int,
    val minHeightDp: Int,
    val maxWidthDp: Int,
    val maxHeightDp: Int,
    /** at most once in `1 / maxFrequency` pages; 0 for no limit */
    val maxFrequency: Float,
    val areas: List<Area>,
    val areasLandscape: List<Area>?,
    val allowedAsFirstPage: Boolean,
    val allowedAsFirstPageForPriorityOrdered: Boolean,
    val tweetList: Boolean,
    val allowOverlayLogo: Boolean
) {

    /** the number of items a page of this template holds */
    val numberOfItems: Int
        get() = areas.size

    /** The areas of a page held in portrait (`true`) or landscape (`false`). */
    fun getAreas(portrait: Boolean): List<Area> = if (portrait) areas else areasLandscape ?: areas

    /**
     * Sections whose items keep their server order (news publishers) may start with some templates
     * that other sections may not.
     */
    fun isAllowedAsFirstPage(priorityOrdered: Boolean): Boolean =
        allowedAsFirstPage || priorityOrdered && allowedAsFirstPageForPriorityOrdered

    /** true if a page of [widthDp] x [heightDp] fits the size limits of this template */
    fun fits(widthDp: Int, heightDp: Int): Boolean =
        widthDp >= minWidthDp && heightDp >= minHeightDp &&
            (maxWidthDp <= 0 || widthDp <= maxWidthDp) && (maxHeightDp <= 0 || heightDp <= maxHeightDp)

    override fun toString(): String = "SectionPageTemplate($name: $description, ${areas.size} areas, types=$types)"

    /**
     * A rectangle of the page, in fractions of its width and height.
     */
    class Area(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val fullBleedPortrait: Boolean,
        val fullBleedLandscape: Boolean,
        val landscapeArea: Boolean
    ) {
        @Suppress("UNUSED_PARAMETER")
        fun getX(portrait: Boolean): Float = x

        @Suppress("UNUSED_PARAMETER")
        fun getY(portrait: Boolean): Float = y

        @Suppress("UNUSED_PARAMETER")
        fun getWidth(portrait: Boolean): Float = width

        @Suppress("UNUSED_PARAMETER")
        fun getHeight(portrait: Boolean): Float = height

        override fun toString(): String = "Area($x, $y, $width x $height)"
    }
}

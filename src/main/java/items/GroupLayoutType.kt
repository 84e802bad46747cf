package items

/**
 * Group types of feed items that have a layout of their own (a view made for the group, such as
 * the recommended topics or magazines), so their group is shown on one page instead of being
 * split over regular pages.
 */
object GroupLayoutType {
    private val customLayoutTypes = setOf("recommendedTopics", "recommendedMagazines")

    @JvmStatic
    fun isCustomLayout(groupType: String?): Boolean = groupType in customLayoutTypes
}

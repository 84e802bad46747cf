/*
 * Forwards page-selection callbacks, as a plain function value, to the owning TopicSpacePage.
 */
package flipboard.space

// Bound reference to TopicSpacePage.onPageSelected(Int, Boolean).
internal class PageSelectedAdapter(private val owner: TopicSpacePage) : (Int, Boolean) -> Unit {
    override fun invoke(index: Int, isSelected: Boolean) {
        owner.onPageSelected(index, isSelected)
    }
}

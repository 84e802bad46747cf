package flipboard.space

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to TopicSpacePage.onPageSelected(Int, Boolean).
internal class PageSelectedAdapter(owner: Any?) : FunctionReferenceImpl(
    2,
    owner,
    TopicSpacePage::class.java,
    "onPageSelected",
    "onPageSelected(IZ)V",
    0
), (Int, Boolean) -> Unit {

    override fun invoke(index: Int, isSelected: Boolean) {
        (receiver as TopicSpacePage).onPageSelected(index, isSelected)
    }
}

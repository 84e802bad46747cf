/*
 * Adapts a no-argument callback to an index callback by ignoring the index.
 */
package app.compose.singletons

internal class InvokeOnIndex(
    private val onSelect: () -> Unit
) : (Int) -> Unit {
    override fun invoke(_index: Int) {
        onSelect()
    }
}

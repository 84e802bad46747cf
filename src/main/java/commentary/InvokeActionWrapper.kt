/*
 * Wraps an action as a function object that just runs it when invoked.
 */
package commentary

internal class InvokeActionWrapper(private val action: () -> Unit): () -> Unit {
    override fun invoke() {
        action()
    }
}

/*
 * A shared no-op callback for places that require some non-null action.
 */
package app.customfeed

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}

/*
 * A no-argument action that does nothing when invoked.
 */
package ads

object EmptyAction : Function0<Unit> {
    override fun invoke() {
        // nothing
    }
}

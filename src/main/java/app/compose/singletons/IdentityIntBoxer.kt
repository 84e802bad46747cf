/*
 * A singleton identity function over Int: invoke(-3) returns -3, with no side effects.
 */
package app.compose.singletons

internal object IdentityIntBoxer : Function1<Int, Int> {
    fun boxInt(n: Int): Int {
        return n
    }

    override fun invoke(n: Int) = boxInt(n)
}

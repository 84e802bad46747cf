/*
 * An identity function over Int: invoke(7) goes through boxInt and returns 7 unchanged.
 */
package app.compose.singletons

internal object IntBoxer : Function1<Int, Int> {
    fun boxInt(n: Int): Int {
        return n
    }

    override fun invoke(n: Int) = boxInt(n)
}

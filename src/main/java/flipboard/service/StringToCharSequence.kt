/*
 * Returns the given string unchanged, typed as a CharSequence.
 */
package flipboard.service

internal object StringToCharSequence : Function1<String, CharSequence> {

    override fun invoke(it: String): CharSequence {
        return it
    }
}

/*
 * Formats a map entry as key=value; for example, key "a" with value 1 gives "a=1".
 */
package flipboard.service

internal object EntryFormatter : (Map.Entry<String, Any>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Any>): CharSequence {
        val key = entry.key
        val value = entry.value
        return "$key=$value"
    }
}

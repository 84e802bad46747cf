/*
 * Turns a map entry into "key=value" text and joins collection values with commas, so tags mapped
 * to [a, b] becomes "tags=a,b".
 */
package ads

object EntryFormatter : Function1<Map.Entry<String, Any>, CharSequence> {
    override fun invoke(entry: Map.Entry<String, Any>): CharSequence {
        val (key, value) = entry
        return when (value) {
            is Collection<*> -> "$key=${value.joinToString(",")}"
            else             -> "$key=$value"
        }
    }
}

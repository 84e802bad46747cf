/*
 * Fills %-style formats ("%s", "%1$s", "%d", "%.1f", "%%", "%n") with arguments. Unlike
 * String.format it never throws: a specifier whose argument is missing stays as written, and a
 * numeric conversion given a non-number (or the reverse) falls back to the argument's text. This
 * matters because formats come from translated resources. "%E" given an exception writes its
 * stack trace, "%e" its message.
 */
package app.util

import java.util.IllegalFormatException
import java.util.Locale

object StringFormatter {

    private val SPEC = Regex("%(\\d+\\$)?([-#+ 0,(<]*)(\\d+)?(\\.\\d+)?([a-zA-Z%])")

    @JvmStatic
    fun format(format: String?, vararg args: Any?): String {
        if (format == null) return ""
        var next = 0
        return SPEC.replace(format) { m ->
            val conversion = m.groupValues[5]
            when (conversion) {
                "%" -> "%"
                "n" -> "\n"
                else -> {
                    val explicit = m.groupValues[1]
                    val index = if (explicit.isNotEmpty()) explicit.dropLast(1).toInt() - 1 else next++
                    if (index < 0 || index >= args.size) {
                        m.value
                    } else {
                        formatOne(m, conversion, args[index])
                    }
                }
            }
        }
    }

    private fun formatOne(m: MatchResult, conversion: String, arg: Any?): String {
        // %E / %e with an exception: its stack trace / its message line
        if (arg is Throwable && (conversion == "E" || conversion == "e")) {
            return if (conversion == "E") android.util.Log.getStackTraceString(arg) else arg.toString()
        }
        val single = "%" + m.groupValues[2] + m.groupValues[3] + m.groupValues[4] + conversion
        return try {
            String.format(Locale.getDefault(), single, arg)
        } catch (e: IllegalFormatException) {
            arg.toString()
        }
    }

    /** Text that is already formatted, with "%%" and "%n" escapes resolved. */
    @JvmStatic
    fun formatText(text: CharSequence?): String = format(text?.toString())

    @JvmStatic
    fun join(separator: CharSequence, items: Iterable<*>?): String = items?.joinToString(separator) ?: ""
}

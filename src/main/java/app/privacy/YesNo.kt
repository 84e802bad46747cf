/*
 * Two-value yes/no choice, each carrying its lowercase string code in type.
 */
package app.privacy

enum class YesNo(val type: String) {
    YES("yes"),
    NO("no")
}

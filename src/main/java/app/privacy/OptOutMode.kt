/*
 * Three-way opt-out setting, each value carrying a short string code in type.
 */
package app.privacy

enum class OptOutMode(val type: String) {
    YES("yes"),
    NO("no"),
    NOT_APPLICABLE("na")
}

/*
 * Marks a source as coming from an ANY group (Inclusive) or a NONE group (Exclusive).
 */
package app.customfeed

enum class FilterType {
    Inclusive,
    Exclusive
}

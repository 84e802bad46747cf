/*
 * Wraps one nullable tapToExpand string and has no behaviour.
 */
package app.feed

class TapToExpandLabel(
    val tapToExpand: String?,
)

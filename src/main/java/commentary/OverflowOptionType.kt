/*
 * Lists the five kinds of action an overflow menu entry can stand for, used as
 * OverflowMenuOption.optionType.
 */
package commentary

enum class OverflowOptionType {
    COPY,
    BLOCK,
    REPORT,
    MUTE,
    REMOVE
}

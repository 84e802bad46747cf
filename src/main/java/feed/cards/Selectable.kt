/*
 * A contract for anything that reports a checked state.
 */
package feed.cards

interface Selectable {
    fun isInGroup(): Boolean
}

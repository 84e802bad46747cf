/*
 * Selection contract implemented by feed card items such as SectionItem.
 */
package feed.cards

/**
 * An item whose selected state can be set and read.
 */
interface Selectable2 {

    fun setSelected(value: Boolean)
    fun isSelected(): Boolean

}

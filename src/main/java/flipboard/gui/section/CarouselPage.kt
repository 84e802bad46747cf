/*
 * Contract for carousel pages, told whether they are in front.
 */
package flipboard.gui.section

interface CarouselPage {
    fun setCarouselPageActive(isForeground: Boolean)
}

/*
 * Holds the three fixed labels the dialog test lists offer.
 */
package app.settings

object ChoiceItems {
    val choices = arrayOf("one", "two", "three")
}

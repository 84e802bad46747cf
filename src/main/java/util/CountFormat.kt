package util

import flipboard.gui.section.SectionTextHelper

/** A count as shown next to a label: 999, 12,345, then compact (123.4K, 1.2M ...). */
fun Int.formatCount(): String = SectionTextHelper.formatCompactNumber(toLong())

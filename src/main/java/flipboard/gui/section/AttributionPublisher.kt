/*
 * Shows an item's attribution line, built by SectionTextHelper, in a text color that depends on
 * the inverted state, with an optional start icon for high-quality items. bind stores the section
 * and item, sets the icon and rebuilds the text; setInverted rebuilds the text only when the state
 * actually changes.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher(context: Context, attrs: AttributeSet) : FLTextView(context, attrs), SectionItemView {
    private var feedItem: FeedItem? = null
    private var section: Section? = null
    private var inverted = false

    /**
     * Created on the first high-quality bind and reused for every later one.
     */
    private val highQualityIcon: Drawable? by lazy { RedboltDrawableProvider(this)() }

    init {
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.item_space_small)
    }

    private fun updateText() {
        val textColor: Int
        if (inverted) {
            textColor = AndroidUtils.getColorById(context, R.color.white)
        } else {
            textColor = AndroidUtils.resolveThemeColor(context, R.attr.textTertiary)
        }
        setTextColor(textColor)
        text = SectionTextHelper.getAttributionText(context, section, feedItem, textColor, true, true, true)
    }

    override fun setInverted(isInverted: Boolean) {
        if (inverted != isInverted) {
            inverted = isInverted
            updateText()
        }
    }

    override fun bind(section: Section?, item: FeedItem) {
        this.feedItem = item
        this.section = section
        // Items whose contentQuality is not "high" get null, which also clears an icon left from
        // an earlier bind.
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (item.contentQuality == "high") highQualityIcon else null, null, null, null
        )
        updateText()
    }
}

/*
 * Renders a topic as a single-line, centered, uppercase pill that opens the topic's section when
 * tapped. Its look comes from three background drawables and one text color resource, which XML
 * attributes may override, and from two flags, selected and inverted, which applyColors resolves
 * with selected taking priority over inverted. Press scaling is optional and runs alongside normal
 * touch handling.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import app.ads2.PressScaleHelper
import app.ads2.formatHashPrefix
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.util2.AndroidUtils

class TopicTagView(context: Context, attrs: AttributeSet) : FLTextView(context, attrs, 0) {

    /**
     * Kept apart from the View's own selection state; the overridden isSelected and setSelected
     * read and write only this field.
     */
    private var selected: Boolean = false
    private var inverted: Boolean = false

    private val touchScaler: PressScaleHelper = PressScaleHelper(this, 0.95f, 100L)

    private var selectedBackground: Int = R.drawable.topic_tag_solid_red_selector
    private var unselectedBackground: Int = R.drawable.topic_tag_border_gray_selector
    private var invertedBackground: Int = R.drawable.topic_tag_border_white_selector
    private var unselectedTextColor: Int = R.color.gray45

    /**
     * Off by default; only when this is true does onTouchEvent forward events to touchScaler.
     */
    var touchScalingEnabled: Boolean = false

    /**
     * Declared above init, so it is already set when applyAttributes reads it, since property
     * initializers and init blocks run in source order.
     */
    private val defaultTextSize = 12F

    init {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        letterSpacing = 0.05f
        typeface = FlipboardManager.instance.conBoldTypeface
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.TopicTagView, 0, 0
        ).run {
            // -1 marks a missing android:textSize and falls back to 12 dip; a supplied size is
            // applied in pixels.
            val textSizeInt = getDimensionPixelSize(R.styleable.TopicTagView_android_textSize, -1)
            if (textSizeInt == -1) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
            } else {
                setTextSizeAndUnit(TypedValue.COMPLEX_UNIT_PX, textSizeInt)
            }
            // Each attribute falls back to the current default drawable or color when it is
            // absent.
            selectedBackground = getResourceId(R.styleable.TopicTagView_selectedBackground, selectedBackground)
            unselectedBackground = getResourceId(R.styleable.TopicTagView_unselectedBackground, unselectedBackground)
            invertedBackground = getResourceId(R.styleable.TopicTagView_invertedBackground, invertedBackground)
            unselectedTextColor = getResourceId(R.styleable.TopicTagView_unselectedTextColor, unselectedTextColor)
            // Runs with both flags false, so a new view starts with the unselected colors.
            applyColors(inverted, selected)
            // The TypedArray is recycled only after all of its reads are done.
            recycle()
        }
    }

    private fun applyColors(inverted: Boolean, selected: Boolean) {
        val newTextColor: Int
        val newBackground: Int
        when {
            // Selected wins: a tag that is both selected and inverted uses the selected background
            // with white text.
            selected -> {
                newTextColor = R.color.white
                newBackground = selectedBackground
            }
            inverted -> {
                newTextColor = R.color.white
                newBackground = invertedBackground
            }
            else -> {
                newTextColor = unselectedTextColor
                newBackground = unselectedBackground
            }
        }
        // Resource ids are resolved only here, so the fields hold ids rather than color values.
        setTextColor(AndroidUtils.getColorById(context, newTextColor))
        setBackgroundResource(newBackground)
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            touchScaler.onTouch(event)
        }
        // The scaler only observes the event; the result still comes from the superclass, so
        // clicks keep working.
        return super.onTouchEvent(event)
    }

    fun setInverted(inverted: Boolean) {
        // Restyling happens only when the flag actually changes.
        if (this.inverted != inverted) {
            this.inverted = inverted
            applyColors(inverted, selected)
        }
    }

    override fun setSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            applyColors(inverted, selected)
        }
    }

    fun setTopicText(topicDisplayName: String) {
        // Uppercased using the view's text locale before the hash prefix formatting is applied.
        text = topicDisplayName.uppercase(textLocale).formatHashPrefix()
    }

    fun bindTopic(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        setTopicText(topicSectionLink.title)
        setOnClickListener {
            // Opens the tapped topic with the item's ad data and the enclosing section, which may
            // be null, tagged with the "topic_tag" referrer.
            SectionLauncher.fromFeedLinkWithReferrer(
                topicSectionLink,
                item.flintAd,
                section
            ).startActivity(context, "topic_tag")
        }
    }
}

/*
 * Text helpers for feed views: attribution and comment text whose section links and web links
 * become tappable coloured spans, span-building shorthands, and text-fit measurements.
 */
package app.ads2

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import app.util.AgentInfoHolder
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import kotlin.math.ceil

object TextFitUtils {

    /** A span whose colour can be changed after it is set (FLTextView recolours these). */
    interface ColorableSpan {
        fun setColor(color: Int)
    }

    /** A web link drawn in [color], without underline, that opens [url] when tapped. */
    open class UrlSpan(val url: String, private var color: Int) : ClickableSpan(), ColorableSpan {
        override fun onClick(widget: View) {
            val uri = Uri.parse(url).let { if (it.scheme == null) Uri.parse("http://$url") else it }
            AgentInfoHolder.openUri(widget.context, uri)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }

        override fun setColor(color: Int) {
            this.color = color
        }
    }

    /** A section link drawn in [color] that opens the linked section when tapped. */
    class SectionLinkSpan(
        private val link: ValidSectionLink,
        private var color: Int,
        private val section: Section?,
        private val ad: Ad?,
        private val navFrom: String
    ) : ClickableSpan(), ColorableSpan {
        override fun onClick(widget: View) {
            val activity = AgentInfoHolder.findActivity(widget.context) ?: return
            BriefingLauncher.openSectionLink(activity, link, true, navFrom, null, null, ad, section)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }

        override fun setColor(color: Int) {
            this.color = color
        }
    }

    /**
     * [text] with each section link's title made a tappable span (in [color], with [typeface] when
     * given) and each web address a link. Spans [text] already has are kept.
     */
    @JvmStatic
    @JvmOverloads
    fun linkifySectionLinks(
        text: CharSequence?,
        sectionLinks: List<FeedSectionLink>?,
        section: Section?,
        ad: Ad?,
        navFrom: String,
        color: Int,
        textViewHasSpans: Boolean = false,
        feedItem: FeedItem? = null,
        typeface: Typeface? = null
    ): CharSequence? = linkify(text, sectionLinks?.mapNotNull { it.toValidSectionLink() }, section, ad, navFrom, color, typeface)

    @JvmStatic
    fun formatAttribution(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, navFrom: String, color: Int, typeface: Typeface?): CharSequence? =
        linkifySectionLinks(text, sectionLinks, section, ad, navFrom, color, false, null, typeface)

    @JvmStatic
    fun formatSingleAttribution(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, navFrom: String, color: Int, textViewHasSpans: Boolean, typeface: Typeface?): CharSequence? =
        linkifySectionLinks(text, sectionLinks, section, ad, navFrom, color, textViewHasSpans, null, typeface)

    @JvmStatic
    fun formatLinkedAttribution(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, navFrom: String, color: Int, textViewHasSpans: Boolean, typeface: Typeface?): CharSequence? =
        linkifySectionLinks(text, sectionLinks, section, ad, navFrom, color, textViewHasSpans, null, typeface)

    /** Like [linkifySectionLinks], for links given either as feed links or as valid section links. */
    @JvmStatic
    fun buildTextWithLinks(text: CharSequence?, sectionLinks: List<*>?, section: Section?, ad: Ad?, navFrom: String, color: Int, typeface: Typeface?): CharSequence? {
        val links = sectionLinks?.mapNotNull {
            when (it) {
                is ValidSectionLink -> it
                is FeedSectionLink -> it.toValidSectionLink()
                else -> null
            }
        }
        return linkify(text, links, section, ad, navFrom, color, typeface)
    }

    private fun linkify(text: CharSequence?, links: List<ValidSectionLink>?, section: Section?, ad: Ad?, navFrom: String, color: Int, typeface: Typeface?): CharSequence? {
        if (text == null) return null
        val spannable = SpannableString.valueOf(text)
        val plain = spannable.toString()
        links?.forEach { link ->
            val title = link.title?.takeIf { it.isNotBlank() } ?: return@forEach
            var start = plain.indexOf(title, ignoreCase = true)
            while (start >= 0) {
                val end = start + title.length
                spannable.setSpan(SectionLinkSpan(link, color, section, ad, navFrom), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                typeface?.let { spannable.setSpan(StyledTypefaceSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                start = plain.indexOf(title, end, ignoreCase = true)
            }
        }
        val matcher = Patterns.WEB_URL.matcher(plain)
        while (matcher.find()) {
            if (spannable.getSpans(matcher.start(), matcher.end(), ClickableSpan::class.java).isNotEmpty()) continue
            spannable.setSpan(UrlSpan(matcher.group(), color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /** Appends [text] to [builder] in [typeface]. */
    @JvmStatic
    fun appendTypefaceSpan(builder: SpannableStringBuilder, text: CharSequence, typeface: Typeface?): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        typeface?.let { builder.setSpan(StyledTypefaceSpan(it), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return builder
    }

    /** Appends [text] to [builder] as the tappable [span]. */
    @JvmStatic
    fun appendClickableSpan(builder: SpannableStringBuilder, text: CharSequence, span: ClickableSpan): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** Makes the clickable spans of [textView] respond to taps. */
    @JvmStatic
    fun enableLinks(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }

    /** Re-lays out [textView] after its text's spans changed, since spans may change the text's size. */
    @JvmStatic
    fun refreshSpans(textView: TextView) {
        textView.requestLayout()
        textView.invalidate()
    }

    /** The width in pixels [text] takes in [textView]'s paint. */
    @JvmStatic
    fun measureTextWidth(textView: TextView, text: CharSequence?): Int =
        if (text.isNullOrEmpty()) 0 else ceil(textView.paint.measureText(text, 0, text.length)).toInt()

    /**
     * Whether about [textLength] characters at [textSize] pixels (average glyph width half the size,
     * lines [textSize] + [leading] apart) fit into [width] x [height] within [maxLines] lines,
     * counting at least [minimumLines] lines.
     */
    @JvmStatic
    fun fitsText(minimumLines: Double, width: Int, height: Int, textLength: Int, maxLines: Int, textSize: Int, leading: Float): Boolean {
        if (width <= 0 || textSize <= 0) return false
        val charsPerLine = maxOf(1.0, width / (textSize * 0.5))
        val lines = maxOf(minimumLines, ceil(textLength / charsPerLine))
        val lineHeight = textSize + leading
        return (maxLines <= 0 || lines <= maxLines) && lines * lineHeight <= height
    }
}

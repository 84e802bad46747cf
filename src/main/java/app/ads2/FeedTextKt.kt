/*
 * Formats text for feed views: topic titles with a "#" prefix (as a Compose AnnotatedString or as
 * Android spans), contributor and author bylines, abbreviated counts, URL and domain extraction,
 * and linkified text. The span builders append a prefix to a SpannableStringBuilder, style only
 * that range, then append the receiver unstyled. authorByline formats the byline and hands it to
 * linkifySectionLinks, and linkifyFeedSectionLinks converts FeedSectionLink values and delegates
 * to the same function. Within linkifySectionLinks, section-link spans are set first, then every
 * web URL in the whole string gets its own span.
 */
@file:JvmName("FeedTextKt")

package app.ads2

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import selredex.SectionContributor
import app.util.StringFormatter
import app.util.nullIfBlank
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardApp
import typography.TextStyles
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import android.text.style.RelativeSizeSpan
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

/**
 * Only range 0 to 1 (the "#") gets the light sans style at half the alpha of the given color, so
 * the space and the uppercased title keep the caller's default style; the Long is passed through
 * toULong as the raw packed color value.
 */
fun String.toFormattedTopicTitle(titleTextColor: Long): AnnotatedString {
    val upperCaseTitle = this.uppercase()
    val hashColor = Color(titleTextColor.toULong()).copy(alpha = 0.5f)
    val hashStyle = SpanStyle(color = hashColor, fontWeight = FontWeight.Light, fontFamily = TextStyles.sansFamily)
    return AnnotatedString("# $upperCaseTitle", listOf(AnnotatedString.Range(hashStyle, 0, 1)))
}

/**
 * Picks a format string by contributor count: none gives null, one or two are named, and more give
 * the first name plus a count, e.g. three contributors give otherCount 2 and the plural "others"
 * format.
 */
fun List<SectionContributor>.authorNamesLabel(context: Context): CharSequence? =
    map { it.name }.let {
        when (size) {
            0 -> null
            1 ->
                StringFormatter.format(context.getString(R.string.toc_magazine_byline), it[0])
            2 ->
                StringFormatter.format(context.getString(R.string.section_cover_by_xx_and_x_format), it[0], it[1])
            else ->
                (size - 1)
                    .let { otherCount ->
                        StringFormatter.format(
                            context.getString(
                                if (otherCount == 1) {
                                    R.string.section_cover_by_x_and_n_other_person_format // one other person
                                } else {
                                    R.string.section_cover_by_xx_and_n_others_format // subsequent other people
                                }
                            ),
                            it[0],
                            otherCount
                        )
                    }
        }
    }

/**
 * Values below 1000, including negatives, are returned as plain digits; otherwise the base-1000
 * exponent picks the suffix, e.g. 1500 gives exponent 1, value 1.5 and "1.5k", 2000 gives "2k" and
 * 123456 gives "123k" because values of 100 or more drop the decimal.
 */
fun Int.abbreviateCount(): String {
    if (this < 1000) return toString()
    val count = toDouble()
    val exponent = (Math.log(count) / Math.log(1000.0)).toInt()
    val value = count / Math.pow(1000.0, exponent.toDouble())
    val decimals = if (value < 100.0 && Math.rint(10.0 * value) % 10 != 0.0) 1 else 0
    // String.format uses the default locale, so the decimal separator follows it.
    return String.format("%.${decimals}f%c", value, "kMGTPE"[exponent - 1])
}

/**
 * The "# " prefix is drawn at half size in the light typeface, and both spans cover only those two
 * characters.
 */
fun CharSequence.formatHashPrefix(): CharSequence {
    val builder = SpannableStringBuilder()
    val proportionSpan = RelativeSizeSpan(0.5f)
    var spanStart = builder.length
    val lightTypefaceSpan = StyledTypefaceSpan(FlipboardApp.instance.lightTypeface)
    spanStart = builder.length
    builder.append("# ")
    builder.setSpan(lightTypefaceSpan, spanStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(proportionSpan, spanStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    return SpannedString(builder)
}

/**
 * The substring must occur in the receiver, since its index is used directly as the insert
 * position for "#".
 */
fun CharSequence.markSubstring(substring: String): CharSequence =
    StringBuilder(this).insert(this.indexOf(substring), '#').toString()

fun TextView.showDrawableInText(stringWithDrawable: CharSequence, drawableToShow: Drawable, marker: Char) {
    // Setting bounds to the intrinsic size is needed because an ImageSpan draws its drawable
    // within the drawable's bounds.
    drawableToShow.setBounds(0, 0, drawableToShow.intrinsicWidth, drawableToShow.intrinsicHeight)
    val imageSpan = ImageSpan(drawableToShow)
    val spannableString = SpannableString(stringWithDrawable)
    // Only the first occurrence of the marker is replaced; if the marker is absent the text is
    // shown without an image.
    val markPosition = stringWithDrawable.indexOf(marker)
    if (markPosition > -1 && markPosition < stringWithDrawable.length) {
        // Replace the marker character with the drawable.
        spannableString.setSpan(imageSpan, markPosition, markPosition + 1, 0)
    }
    this.text = spannableString
}

/**
 * Unlike formatHashPrefix, the "#" has no trailing space, uses the black typeface and keeps full
 * size (scale 1.0).
 */
fun CharSequence.formatHashTitle(): CharSequence {
    val builder = SpannableStringBuilder()
    val proportionSpan = RelativeSizeSpan(1.0f)
    var spanStart = builder.length
    val blackTypefaceSpan = StyledTypefaceSpan(FlipboardApp.instance.blackTypeface)
    spanStart = builder.length
    builder.append("#")
    builder.setSpan(blackTypefaceSpan, spanStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(proportionSpan, spanStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    return SpannedString(builder)
}

fun String.imageAttributionDomain(): String? {
    // Yields null when the string is not an HTTP URL, when it has no top private domain, or when
    // that domain is in the configured blacklist.
    return this.toHttpUrlOrNull()?.topPrivateDomain()?.let {
        return if (ConfigSettingStore.getConfig().imageAttributionDomainBlacklist.contains(it)) {
            return null
        } else {
            it
        }
    }
}

/**
 * Splitting on single spaces turns runs of spaces into empty words that are kept as-is, so spacing
 * survives; e.g. "hello  wORLD" becomes "Hello  WORLD" because only a lowercase first letter is
 * changed.
 */
fun CharSequence.capitalizeWords(locale: Locale = Locale.getDefault()): String =
    split(" ").joinToString(separator = " ") { word ->
        if (word.isNotEmpty()) {
            val firstChar = word.first()
            val substring = word.substring(1)
            val cap = if (firstChar.isLowerCase()) firstChar.titlecase(locale) else firstChar.toString()
            "$cap$substring"
        } else {
            word
        }
    }

fun CharSequence.extractUrl(): String? {
    // Returns only the first WEB_URL match in the text, or null if there is none.
    val urlMatcher = Patterns.WEB_URL.matcher(this)
    if (urlMatcher.find()) {
        val url = urlMatcher.group()
        if (!url.isBlank()) {
            return url
        }
    }
    return null
}

fun FeedItem.authorByline(
    context: Context,
    color: Int,
    typeface: Typeface? = null,
    onClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    // The section link title wins over the display name, and a blank value counts as missing, so a
    // byline is built only when some name is present.
    val authorName = (authorSectionLink?.title ?: authorDisplayName)?.nullIfBlank() ?: return null
    val byline = StringFormatter.format(context.getString(R.string.toc_magazine_byline), authorName) ?: return null
    return byline.linkifySectionLinks(
        sectionLinks?.mapNotNull { it.toValidSectionLink() },
        color,
        typeface,
        false,
        onClick = onClick
    )
}

fun FeedItem.authorLabel(context: Context): String? {
    val sectionLink = authorSectionLink
    // Falls back to the source domain when there is no section link title.
    val sectionTitle = sectionLink?.title ?: sourceDomain
    return ArticleTextFormatter.buildAttribution(context, sectionTitle, authorDisplayName)
}

fun CharSequence.linkifySectionLinks(
    sectionLinks: List<ValidSectionLink>?,
    color: Int,
    typeface: Typeface? = null,
    includeAllSectionLinks: Boolean = false,
    sourceURL: String? = null,
    onClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    // Determine if we should show all sectionLinks or just the ones needed for linkification
    val shownSectionLinks = if (!includeAllSectionLinks) {
        // Without includeAllSectionLinks, only "textLink" and "author" links are kept.
        sectionLinks?.filter { it.type == "textLink" || it.type == "author" }
            // Never show anything with this sourceURL
            ?.filter { it.remoteId != sourceURL }
    } else {
        sectionLinks
    }

    // Linkify the title or sectionLink name
    val spannableString = SpannableString.valueOf(this)
    shownSectionLinks?.forEach { sectionLink ->
        (sectionLink.title?.nullIfBlank() ?: sectionLink.referringText?.nullIfBlank())?.let { urlString ->
            val start = sectionLink.referringTextLoc?.getOrNull(0) ?: spannableString.indexOf(urlString, ignoreCase = true)

            if (start < 0 || start > spannableString.lastIndex) {
                // The link text is not inside this string
                return@forEach
            }
            // Continuing that example, the length 8 gives end 11, which equals the string length
            // and so passes the bounds check.
            val length = sectionLink.referringTextLoc?.getOrNull(1) ?: urlString.length
            val end = start + length
            // Skips links whose stored length is zero or negative, or whose range runs past the
            // end of the text.
            if (start < end && end <= spannableString.length) {
                // With no onClick, the link gets only the typeface span and no color.
                if (onClick != null) {
                    spannableString.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            onClick.invoke(sectionLink)
                        }

                        // Sets only the color and skips super.updateDrawState, so the link is not
                        // underlined.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = color
                        }
                    }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                typeface?.let { spannableString.setSpan(StyledTypefaceSpan(it), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
            }
        }
    }

    // Linkify urls
    val urlMatcher = Patterns.WEB_URL.matcher(spannableString)
    // URL spans can overlap ranges already styled as section links.
    while (urlMatcher.find()) {
        val linkedStart = urlMatcher.start()
        val linkedEnd = urlMatcher.end()
        val urlSpan = TextFitUtils.UrlSpan(urlMatcher.group(), color)
        spannableString.setSpan(urlSpan, linkedStart, linkedEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        typeface?.let { spannableString.setSpan(StyledTypefaceSpan(it), linkedStart, linkedEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
    }

    return spannableString
}

fun CharSequence.linkifyFeedSectionLinks(
    sectionLinks: List<FeedSectionLink>?,
    color: Int,
    typeface: Typeface?,
    includeAllSectionLinks: Boolean,
    onClick: ((ValidSectionLink) -> Unit)?
): CharSequence {
    // Links that cannot be converted are dropped, and sourceURL is left at its default.
    return this.linkifySectionLinks(sectionLinks?.mapNotNull { it.toValidSectionLink() }, color, typeface, includeAllSectionLinks, onClick = onClick)
}

/**
 * Every run of whitespace, including newlines, becomes one space before trimming, e.g. "  a \n b "
 * gives "a b".
 */
fun String.collapseWhitespace(): String =
    Regex("\\s+").replace(this, " ").trim()

/** A topic title as shown in a section header: with the light "#" prefix. */
fun CharSequence.toHeaderText(): CharSequence = formatHashPrefix()

/*
 * Builds display text for article and profile UI: a read-more footer with the app title in bold, a
 * time-of-day greeting with the current date, a dot-separated attribution and byline, and a user
 * name with a leading "@". The resource-based builders read their strings through the passed
 * Context. The byline can also turn its text into a tappable section link.
 */
package app.ads2

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import androidx.annotation.StringRes
import app.util.nullIfBlank
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.service.AppManager
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object ArticleTextFormatter {
    /**
     * Appends a fixed domain suffix to the receiver as it is, without checking or trimming it.
     */
    fun String.toCompanyEmail(): String {
        return this + "@company.example"
    }

    /** A user name as shown on a profile: with a leading "@". */
    fun formatUsername(username: String): String = if (username.startsWith("@")) username else "@$username"

    fun buildReadMoreFooter(context: Context): CharSequence {
        val readMore = context.getString(R.string.read_more_on_flipboard)
        val spannableReadMoreText = SpannableString.valueOf(readMore)
        val appTitle = context.getString(R.string.flipboard_app_title)
        // The search ignores case, and when the title is not found (-1) the footer is returned
        // with no bold span.
        val appTitleStartIndex = spannableReadMoreText.indexOf(appTitle, ignoreCase = true)
        if (appTitleStartIndex != -1) {
            val boldSpan = StyledTypefaceSpan(AppManager.current().boldTypeface)
            val appTitleEndIndex = appTitleStartIndex + appTitle.length
            // For example, a title found at index 13 with length 9 is bolded over 13..22.
            // INCLUSIVE_EXCLUSIVE means text inserted at the start joins the bold run but text
            // inserted at the end does not.
            spannableReadMoreText.setSpan(boldSpan, appTitleStartIndex, appTitleEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        return spannableReadMoreText
    }

    fun buildGreeting(context: Context): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)

        // Hours 4-11 give morning and 12-18 give afternoon. Hours 19-23 and 0-3 give evening, so
        // at 3 a.m. the greeting is the evening one.
        @StringRes val greetingResId = when (hourOfDay) {
            in 4..11 -> R.string.today_tab_good_morning_greeting
            in 12..18 -> R.string.today_tab_good_afternoon_greeting
            else -> R.string.today_tab_good_evening_greeting
        }

        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        val currentMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        val currentYear = calendar.get(Calendar.YEAR)

        val greeting = context.resources.getString(greetingResId)
        // The month is the long name in the default locale, followed by the day and year, and it
        // sits on a second line under the greeting.
        val date = "$currentMonth $currentDay, $currentYear"

        return "$greeting\n$date"
    }

    fun buildAttribution(context: Context, publisher: String?, author: String?): String? {
        return buildList {
            val publisher = publisher?.nullIfBlank()
            val author = author?.nullIfBlank()
            // Each part is checked for blankness after nullIfBlank, so a blank publisher or author
            // is dropped. With only a publisher, the result is that name alone with no separator.
            if (!publisher.isNullOrBlank()) {
               addAll(listOf(publisher))
           }

            if (!author.isNullOrBlank()) {
                addAll(listOf(author))
           }
        }.joinToString(context.getString(R.string.dot_separator)).nullIfBlank()
    }

    fun buildByline(
        context: Context,
        sectionLink: ValidSectionLink?,
        section: String?,
        author: String?,
        color: Int,
        typeface: Typeface?,
        shouldShowYoutubeIcon: Boolean,
        youtubeVideoAuthor: String?,
        onClickListener: ((ValidSectionLink) -> Unit),
    ): CharSequence {
        // This branch ignores section, author and sectionLink. The inner return leaves the
        // function with a trimmed plain string that has no link spans.
        return if (shouldShowYoutubeIcon) {
            val videoAuthor = youtubeVideoAuthor ?: ""
            val youtubeString = (context.getString(R.string.on_service, videoAuthor, context.getString(R.string.youtube)))
            return (youtubeString).trim().toString()
        } else {
            // Section comes before author, and only null parts are dropped here; blank ones stay.
            val bylineText = buildList {
                add(section)
                add(author)
            }.filterNotNull().joinToString(context.getString(R.string.dot_separator))
            // With a link, the joined text goes to linkifySectionLinks along with the color,
            // typeface and click callback. Without a link, the plain text is returned.
            if(sectionLink != null) bylineText.linkifySectionLinks(
                listOf(
                sectionLink
                    ), color, typeface, onClick = onClickListener)
            else bylineText
        }
    }
}

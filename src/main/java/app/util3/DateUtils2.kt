package app.util3

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DateUtils2 {
    companion object {
        /**
         * Method to format date from Calendar object to GMT style.
         *
         * @param date Calendar object holding date to format
         *
         * @return formatted String
         */
        fun formatGmtDate(date: Calendar) =
            SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z",
                Locale.US
            ).run {
                timeZone = TimeZone.getTimeZone("GMT")

                format(date.time)
            }

        /**
         * Method to format date from Calendar object with the given format.
         *
         * @param date Calendar object holding date to format
         * @param format String with the date format.
         *
         * @return formatted String
         */
        fun formatDate(date: Calendar, format: String) =
            SimpleDateFormat(format, Locale.getDefault()).run {
                format(date.time)
            }

        /**
         * Method to parse date from String to Calendar object.
         *
         * The parsed string should be in format: "EEE, dd MMM yyyy HH:mm:ss z"
         *
         * @param date String date to parse.
         *
         * @return Calendar object created from String
         */
        fun parseDate(date: String): Calendar {
            val format = SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z",
                Locale.US
            )

            return Calendar.getInstance(format.timeZone).apply {
                time = format.parse(date)
            }
        }

        /**
         * Check if the date to check is after the old date.
         *
         * @param oldDate: String with a date in the standard format
         * @param dateToCheck: String with a date in the standard format
         *
         * @return True if dateToCheck is newer or either date is missing, false otherwise
         */
        fun isNewerDate(oldDate: String?, dateToCheck: String?) =
            when {
                oldDate == null || dateToCheck == null -> true
                else -> parseDate(dateToCheck).after(parseDate(oldDate))
            }
    }
}

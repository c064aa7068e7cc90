/*
 * Parses subscription end dates in yyyy-MM-dd form, counts the whole days left until them in the
 * system time zone, and picks a plural message for a day count. parseDate moves each date to
 * 23:59:59 of that day, and isExpired compares the clamped day count with zero.
 */
package ru.sydevex.license.checker.licensing.su

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import ru.sydevex.license.checker.LicensingResourceBundle

class SubscriptionDateUtils {

    companion object {

        fun isExpired(endDate: String?): Boolean {
            // A missing end date counts as not expired.
            if (endDate == null) {
                return false
            }

            val date = parseDate(endDate)
            // An unparseable date string also counts as not expired.
            return date != null && isExpired(date)
        }

        fun isExpired(endDate: Date): Boolean {
            // Less than one full day remaining counts as expired. For example, at 10:00 on the end
            // day, 13 hours remain until 23:59:59, DAYS.between gives 0, and the result is true.
            return getRemainingDays(endDate) == 0L
        }

        fun getRemainingDays(endDate: Date): Long {
            val expirationDate = endDate.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
            val now = LocalDateTime.now()
            // DAYS.between truncates partial days. A past end date gives a negative value, which
            // is clamped to 0.
            return ChronoUnit.DAYS.between(now, expirationDate).coerceAtLeast(0)
        }

        /**
         * runCatching turns any parse failure into null instead of throwing.
         */
        fun parseDate(text: String): Date? = runCatching {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val date = dateFormat.parse(text)
            val gc = GregorianCalendar(Locale.ENGLISH)
            gc.time = date
            // A parsed day starts at midnight local time and becomes that day at 23:59:59, so the
            // end day counts as part of the subscription.
            gc[Calendar.HOUR_OF_DAY] = 23
            gc[Calendar.MINUTE] = 59
            gc[Calendar.SECOND] = 59
            gc.time
        }.getOrNull()

        /**
         * Picks one of three message keys by exact count: 1 uses days1, 2 to 4 use days234, and
         * anything else (0, 5, 11, 21, or negative values) uses days5.
         */
        fun formatDaysText(daysRemaining: Long): String =
            when (daysRemaining) {
                1L -> LicensingResourceBundle.message("days1")
                2L, 3L, 4L -> LicensingResourceBundle.message("days234")
                else -> LicensingResourceBundle.message("days5")
            }
    }
}

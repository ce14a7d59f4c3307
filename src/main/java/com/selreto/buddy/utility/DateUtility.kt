package com.selreto.buddy.utility

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * These date formats use the phone's default timezone.
 * @return locale specific date format to use for date display
 */
val displayDateFormat: SimpleDateFormat
    get() =
        SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK).apply {
            // Each getter builds a new SimpleDateFormat on every read, so callers never share one;
            // SimpleDateFormat is not thread-safe.
            timeZone = TimeZone.getDefault()
        }
/**
 * These date formats use the phone's default timezone.
 * @return date formatter that displays only the date.
 */
val shortDisplayDateFormat: SimpleDateFormat
    get() =
        SimpleDateFormat("yyyy/MM/dd", Locale.UK).apply {
            timeZone = TimeZone.getDefault()
        }

/**
 * Used in the log file, includes the timezone offset
 */
val logDateFormat: SimpleDateFormat
    get() = SimpleDateFormat("yyyy/MM/dd HH:mm:ss (Z)", Locale.UK)

/**
 * Date format of V1 save files, in the UTC timezone
 */
val v1SaveDateFormat: SimpleDateFormat
    get() =
        SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

/**
 * New save files use ISO Date storage and UTC timezone
 */
val currentSaveDateFormat
    get() =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK).apply {
            // The trailing 'Z' is a quoted literal, not a parsed offset, so it is only correct
            // because the zone is forced to UTC.
            timeZone = TimeZone.getTimeZone("UTC")
        }

/**
 * Management date formats, in the UTC timezone
 */
val managementDateTimeFormat
    get() =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
/**
 * Date-only form in UTC, so a late-evening local time can land on the next calendar day.
 */
val managementDateFormat
    get() =
        SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

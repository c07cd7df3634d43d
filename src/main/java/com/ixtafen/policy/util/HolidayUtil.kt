/*
 * Loads the holiday dates from a raw resource once and checks a calendar's date against that set.
 */
package com.ixtafen.policy.util

import android.content.Context
import com.ixtafen.policy.R
import java.util.Calendar
import java.util.Locale

object HolidayUtil {

    /**
     * Dates as yyyy-MM-dd, replaced whole by [initialize].
     */
    @Volatile
    private var holidays = emptySet<String>()

    fun initialize(context: Context) {
        // Any run of whitespace separates dates. The whole set is replaced in one volatile write,
        // so readers see the old set or the new one, never a mix.
        holidays = PolicyFileUtil.readRawFile(context, R.raw.ew_policy_holidays).orEmpty()
            .split(Regex("\\s+")).toSet()
    }

    /**
     * Whether the date of [calendar], in its own time zone, is a public holiday.
     */
    fun isHoliday(calendar: Calendar): Boolean = String.format(Locale.US, "%tF", calendar) in holidays
}

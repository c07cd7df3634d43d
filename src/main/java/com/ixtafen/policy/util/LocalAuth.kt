/*
 * Validates 18-character ID numbers and derives the birth date, sex and age from them. All
 * calendar math is done in GMT+8 against the server-adjusted clock.
 */
package com.ixtafen.policy.util

import com.ixtafen.policy.EwPolicySDK
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object LocalAuth {

    /**
     * A new instance on every call, so callers may change it freely.
     */
    private fun calendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA)

    fun getUserBirthday(birthday: Long): Calendar = calendar().apply { timeInMillis = birthday }

    /**
     * Full years at the server time.
     */
    fun getUserAge(birthday: Long): Int {
        val birth = getUserBirthday(birthday)
        val now = getUserBirthday(EwPolicySDK.curServerTime())
        val age = now[Calendar.YEAR] - birth[Calendar.YEAR]
        // Month times 32 plus the day orders dates within a year, because a day never reaches 32.
        // For example, now at month 5 day 9 against a birth at month 5 day 10 gives 169 < 170, so
        // one year is taken off.
        val beforeBirthday = now[Calendar.MONTH] * 32 + now[Calendar.DAY_OF_MONTH] <
            birth[Calendar.MONTH] * 32 + birth[Calendar.DAY_OF_MONTH]
        return if (beforeBirthday) age - 1 else age
    }

    /**
     * Under 18; an unknown birthday (0) counts as an adult.
     */
    fun isSchoolAge(birthday: Long): Boolean = birthday != 0L && getUserAge(birthday) < 18

    /**
     * 18-character resident ID: 17 digits, ISO 7064 MOD 11-2 check character, a past birth date.
     */
    fun isValidIDCardNo(idCardNo: String): Boolean {
        if (idCardNo.length != 18 || idCardNo.take(17).any { it !in '0'..'9' }) return false
        // Each digit's weight is 2 to the power (17 - i), reduced mod 11. That gives 7 for the
        // first digit and 2 for the 17th.
        val sum = (0 until 17).sumOf { (idCardNo[it] - '0') * ((1 shl (17 - it)) % 11) }
        // The remainder, 0 to 10, picks one character of the table. Uppercasing makes the
        // comparison ignore case.
        if (idCardNo[17].uppercaseChar() != "10X98765432"[sum % 11]) return false
        val birthday = birthMillis(idCardNo) ?: return false
        // A birth date later than the server's current time is rejected.
        return birthday <= EwPolicySDK.curServerTime()
    }

    /**
     * Birth date at 00:00 GMT+8 in ms, 0 if it is not a valid date.
     */
    fun getBirthdayFromIDCardNo(idCardNo: String): Long = birthMillis(idCardNo) ?: 0L

    /**
     * Reads the 17th character, index 16, so the string must have at least 17 characters.
     */
    fun isGirlFromIDCardNo(idCardNo: String): Boolean = (idCardNo[16] - '0') % 2 == 0

    private fun birthMillis(idCardNo: String): Long? = try {
        calendar().apply {
            clear()
            // With leniency off, an impossible month or day throws when timeInMillis is read.
            // Non-digit text throws NumberFormatException, a subclass of IllegalArgumentException.
            // Both give null.
            isLenient = false
            set(
                idCardNo.substring(6, 10).toInt(),
                idCardNo.substring(10, 12).toInt() - 1,
                idCardNo.substring(12, 14).toInt()
            )
        }.timeInMillis
    } catch (e: IllegalArgumentException) {
        null
    }
}

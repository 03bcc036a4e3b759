package com.taptap.sdk.compliance.internal.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object IdCardUtil {
    private val PROVINCES = setOf(
        11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46,
        50, 51, 52, 53, 54, 61, 62, 63, 64, 65, 71, 81, 82
    )
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val CHECK_CHARS = "10X98765432"
    private val ID_PATTERN = Regex("\\d{17}[\\dXx]")

    /**
     * An 18-digit resident ID: a province code, a real birth date (digits 7-14, yyyyMMdd, from 1900 and
     * not in the future) and the ISO 7064 MOD 11-2 check character (X for 10).
     */
    fun isValidatedIdCard(idCard: String): Boolean {
        if (!ID_PATTERN.matches(idCard)) return false
        if (idCard.substring(0, 2).toInt() !in PROVINCES) return false
        val birthText = idCard.substring(6, 14)
        if (birthText.substring(0, 4).toInt() < 1900) return false
        val birth = try {
            SimpleDateFormat("yyyyMMdd", Locale.US).apply { isLenient = false }.parse(birthText)
        } catch (e: ParseException) {
            return false
        }
        if (birth == null || birth.after(Date())) return false
        val sum = (0 until 17).sumOf { (idCard[it] - '0') * WEIGHTS[it] }
        return CHECK_CHARS[sum % 11] == idCard[17].uppercaseChar()
    }
}

// Stand-in for the anti-addiction (compliance) server, which can't be had: its check of resident ID card numbers.
package com.taptap.sdk.compliance.server

import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** An 18-digit resident ID number: region, birth date (digits 7-14) and the ISO 7064 MOD 11-2 check digit. */
internal object IdCard {
    private val provinces = setOf(
        11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46,
        50, 51, 52, 53, 54, 61, 62, 63, 64, 65, 71, 81, 82
    )
    private val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val CHECK_CHARS = "10X98765432"
    private val birthFormat = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT)

    /** The birth date of a valid number at [today], or null when the number is not valid. */
    fun birthDate(idCard: String, today: LocalDate): LocalDate? {
        val id = idCard.uppercase()
        if (id.length != 18 || !id.substring(0, 17).all { it in '0'..'9' }) return null
        if (id.substring(0, 2).toInt() !in provinces) return null
        val sum = (0 until 17).sumOf { (id[it] - '0') * weights[it] }
        if (CHECK_CHARS[sum % 11] != id[17]) return null
        val birth = try {
            LocalDate.parse(id.substring(6, 14), birthFormat)
        } catch (e: Exception) {
            return null
        }
        return if (birth.year < 1900 || birth.isAfter(today)) null else birth
    }

    fun isValid(idCard: String, today: LocalDate) = birthDate(idCard, today) != null

    /** Age in whole years at [today] of a valid number. */
    fun age(idCard: String, today: LocalDate): Int =
        Period.between(requireNotNull(birthDate(idCard, today)) { "invalid id card" }, today).years

    /** The age band sent as age_limit: 0 under 8, 8 for 8..15, 16 for 16..17, 18 for adults. */
    fun ageLimit(age: Int) = when {
        age < 8 -> 0
        age < 16 -> 8
        age < 18 -> 16
        else -> 18
    }
}

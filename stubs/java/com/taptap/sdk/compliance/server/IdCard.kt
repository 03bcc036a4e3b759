// Stand-in for the anti-addiction (compliance) server, which can't be had: its check of resident ID card numbers.
package com.taptap.sdk.compliance.server

import com.taptap.sdk.compliance.internal.util.IdCardUtil
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

/** An 18-digit resident ID number, checked as the SDK checks it; the birth date is digits 7-14. */
internal object IdCard {
    /** The birth date of a valid number at [today], or null when the number is not valid. */
    fun birthDate(idCard: String, today: LocalDate): LocalDate? {
        if (!IdCardUtil.isValidatedIdCard(idCard)) return null
        val birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
        return if (birth.isAfter(today)) null else birth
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

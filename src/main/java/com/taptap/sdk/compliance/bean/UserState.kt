/*
 * Serializable age limit and adult flag read from snake_case keys; both nullable, defaulting to 0
 * and false.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserState(
    @SerialName("age_limit")
    val ageLimit: Int? = 0,
    @SerialName("is_adult")
    val isAdult: Boolean? = false
)

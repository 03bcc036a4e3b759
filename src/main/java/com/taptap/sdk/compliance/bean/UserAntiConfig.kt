/*
 * Groups real-name state, anti-addiction policy, age-check result (serialized key
 * content_rating_check) and a Local value; each defaults to null when its key is missing.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserAntiConfig(
    @SerialName("real_name") val realNameState: UserState? = null,
    @SerialName("anti_addiction") val antiAddiction: AntiPolicy? = null,
    @SerialName("content_rating_check") val ageCheckResult: AgeCheckResult? = null,
    @SerialName("local") val local: Local? = null
)

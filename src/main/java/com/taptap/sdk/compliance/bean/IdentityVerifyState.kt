/*
 * Maps verification JSON onto properties renamed via SerialName.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults, so a missing status reads as failed.
 */
@Serializable
data class IdentityVerifyState(
    @SerialName("status")
    var verifyState: String = "failed",
    @SerialName("anti_addiction_token")
    var accessToken: String = "",
    @SerialName("age_limit")
    var ageLimit: Int = 0
)

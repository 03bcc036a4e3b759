package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Age check result
 */
@Serializable
data class AgeCheckResult(
    @SerialName("allow")
    val allow: Boolean = false
)

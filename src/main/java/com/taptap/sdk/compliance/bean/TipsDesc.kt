/*
 * Carries a serialized tip's title and description.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty strings, while explicit JSON nulls stay null.
 */
@Serializable
data class TipsDesc(
    @SerialName(value = "title")
    val title: String? = "",
    @SerialName(value = "description")
    val description: String? = "",
)

/*
 * Holds a serialized time window with tip text and holiday strings.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty-string times and null text and holidays.
 */
@Serializable
data class TimeRangeConfig(
    @SerialName("time_start") val timeStart: String? = "",
    @SerialName("time_end")
    val timeEnd: String? = "",
    @SerialName("text")
    val text: UITipsText? = null,
    @SerialName("holidays")
    val holidays: List<String>? = null,
)

/*
 * Wraps an optional time_range config for serialization; an absent key yields null.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Local(@SerialName("time_range")val timeRange: TimeRangeConfig? = null)

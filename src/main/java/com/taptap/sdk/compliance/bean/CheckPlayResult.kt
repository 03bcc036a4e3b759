/*
 * Holds a decoded play check reply, visible only within this module; the JSON key "remain_time"
 * fills remainTime, which defaults to 0.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CheckPlayResult(
    @SerialName("remain_time") var remainTime: Int = 0,
    var title: String = "",
    var description: String = ""
)

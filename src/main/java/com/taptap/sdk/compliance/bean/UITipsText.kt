/*
 * Pairs optional allow and reject tip descriptions; either is null when its key is absent.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UITipsText(
    @SerialName("allow") val allow: TipsDesc? = null,
    @SerialName("reject") val reject: TipsDesc? = null
)

/*
 * Holds a decoded payment check reply; the JSON key "allow" fills status, which stays false when
 * the key is absent.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckPaymentResult(
    @SerialName("allow") var status: Boolean = false,
    var title: String = "",
    var description: String = ""
)

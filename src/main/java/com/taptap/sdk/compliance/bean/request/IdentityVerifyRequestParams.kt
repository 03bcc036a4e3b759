/*
 * Serializable request body with a name and an ID card number; the card field is serialized under
 * the key "idcard".
 */
package com.taptap.sdk.compliance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyRequestParams(
    val name: String = "",
    @SerialName("idcard")
    val idCard: String = ""
)

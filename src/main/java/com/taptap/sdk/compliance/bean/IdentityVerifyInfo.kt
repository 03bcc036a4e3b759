/*
 * Holds identity verification data that kotlinx.serialization reads and writes, mapping snake_case
 * keys onto Kotlin properties.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: null, or empty strings for name and phoneNumber.
 */
@Serializable
data class IdentityVerifyInfo(
    @SerialName("identify_state") var identifyState: Int? = null,
    // 身份证
    @SerialName("id_card") var idCard: String? = null,
    // 防沉迷的token
    @SerialName("anti_addiction_token") val antiAddictionToken:String? = null,
    // 名字
    var name:String = "",
    var phoneNumber:String = ""
)

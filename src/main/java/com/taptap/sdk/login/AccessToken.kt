package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A TapTap authorization: a MAC token and the scopes it was granted. */
@Serializable
class AccessToken(
    val kid: String = "",
    @SerialName("token_type") val tokenType: String = "mac",
    @SerialName("mac_key") val macKey: String = "",
    @SerialName("mac_algorithm") val macAlgorithm: String = "hmac-sha-1",
    val scopes: Set<String> = emptySet(),
)

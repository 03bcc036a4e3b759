package com.taptap.sdk.login.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The data of the launcher's "login" answer: the MAC token it granted and the granted scopes. */
@Serializable
class LoginResponse(
  val kid: String,
  @SerialName("token_type") val tokenType: String = "mac",
  @SerialName("mac_key") val macKey: String,
  @SerialName("mac_algorithm") val macAlgorithm: String = "hmac-sha-1",
  val scopes: List<String> = emptyList(),
)

package com.taptap.sdk.login.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A message between the SDK and the cloud-game launcher: its type, the id it answers, its data. */
@Serializable
class CloudMessage<T>(
  val type: String,
  val id: String? = null,
  val data: T? = null,
) {
  /** The data of the "initialize" message: who the game is and which protocol versions it speaks. */
  @Serializable
  class Config(
    @SerialName("package_name") val packageName: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("cpgn_info") val cpgnInfo: String,
    val cgpn: CPGNData,
  ) {
    @Serializable
    class CPGNData(
      val versions: List<String>,
    )
  }
}

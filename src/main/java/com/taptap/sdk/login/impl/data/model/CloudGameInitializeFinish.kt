package com.taptap.sdk.login.impl.data.model

import kotlinx.serialization.Serializable

/** The data of "initialize_finish": the protocol version the launcher chose. */
@Serializable
class CloudGameInitializeFinish(
  val cgpn: CGPN,
) {
  @Serializable
  class CGPN(
    val version: String,
  )
}

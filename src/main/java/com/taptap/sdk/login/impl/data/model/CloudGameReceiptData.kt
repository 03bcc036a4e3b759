package com.taptap.sdk.login.impl.data.model

import kotlinx.serialization.Serializable

/** The data of a "receipt": whether the launcher accepted the message with this [id]. */
@Serializable
class CloudGameReceiptData(
  val id: String,
  val success: Boolean,
)

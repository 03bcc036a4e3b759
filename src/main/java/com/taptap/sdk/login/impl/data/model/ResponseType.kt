package com.taptap.sdk.login.impl.data.model

/** The types of the launcher's messages to the SDK. */
enum class ResponseType(private val value: String) {
  MIDDLE_LAYER_INIT_FINISH("middle_layer_init_finish"),
  INIT_MESSAGE("initialize_finish"),
  LOGIN("login"),
  RECEIPT_MESSAGE("receipt"),
  ;

  companion object {
    /** Null for a type the SDK does not know. */
    fun from(value: String): ResponseType? = entries.firstOrNull { it.value == value }
  }
}

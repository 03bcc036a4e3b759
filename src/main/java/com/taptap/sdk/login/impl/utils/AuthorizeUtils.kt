package com.taptap.sdk.login.impl.utils

import com.taptap.sdk.login.impl.data.model.LoginRequest
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object AuthorizeUtils {
  /**
   * The "login" message for the launcher: it asks to authorize the request's client for its
   * scopes, with the launcher's page shown in the game's orientation. The launcher answers to
   * [loginId].
   */
  fun generate(
    loginId: String,
    isPortrait: Boolean,
    request: LoginRequest,
  ): String =
    buildJsonObject {
      put("type", "login")
      put("id", loginId)
      putJsonObject("data") {
        put("client_id", request.info)
        putJsonArray("scopes") { request.scopes.forEach { add(it) } }
        put("orientation", if (isPortrait) "portrait" else "landscape")
      }
    }.toString()
}

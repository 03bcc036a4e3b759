// Stand-in for the TapTap kit library (outside code that can't be had): reads the server's answers.
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.TapServerError
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

interface TapHttpParser<T> {
    fun parse(httpCode: Int, body: String): T

    /** The SDK envelope: {"success": true, "data": ...}, or "success": false with the error in "data". */
    class SdkDefaultParser<T>(private val block: (JsonElement) -> T) : TapHttpParser<T> {
        override fun parse(httpCode: Int, body: String): T {
            val envelope = try {
                TapJson.json.parseToJsonElement(body).jsonObject
            } catch (e: Exception) {
                throw TapHttpException.ParseError(e)
            }
            val data = envelope["data"] ?: JsonNull
            if (envelope["success"]?.jsonPrimitive?.booleanOrNull != true) {
                val error = data as? JsonObject
                fun text(key: String) = error?.get(key)?.jsonPrimitive?.contentOrNull
                throw TapHttpException.ServerError(
                    TapServerError(
                        error?.get("code")?.jsonPrimitive?.intOrNull ?: httpCode,
                        text("msg"), text("error"), text("error_description")
                    ),
                    httpCode
                )
            }
            return try {
                block(data)
            } catch (e: Exception) {
                throw TapHttpException.ParseError(e)
            }
        }
    }
}

// Stand-in for the TapTap cloud-game launcher app (outside code that can't be had): the service a
// game in a cloud session binds to, answering the SDK's login handshake over a Messenger for the
// account signed in on the launcher. Hosts register it for the "com.cloud.taptap.gaming.daemon"
// intent (under Robolectric: ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
package com.taptap.sdk.login.launcher

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CloudGameLauncherService : Service() {
    /** The handshake protocol version this launcher speaks. */
    var protocolVersion = "1.0"

    /** The account signed in on the launcher (kid and MAC key); with none, a login gets no token. */
    var kid: String? = null
    var macKey: String? = null

    /** The message type ("initialize" or "login") the launcher refuses with a failed receipt. */
    var failReceiptOf: String? = null

    /**
     * The message type on which the launcher dies: it answers nothing from then on. The binding
     * system then reports the lost service to the game (under Robolectric the host calls
     * onServiceDisconnected of the bound connection).
     */
    var goneOn: String? = null

    private var gone = false

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { handle(it); true })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun handle(msg: Message) {
        val request = msg.data.getString("message")?.let { Json.parseToJsonElement(it) as? JsonObject } ?: return
        val type = request["type"]?.jsonPrimitive?.contentOrNull ?: return
        if (type == goneOn) gone = true
        if (gone) return
        val id = request["id"]?.jsonPrimitive?.contentOrNull
        val data = request["data"] as? JsonObject
        val replies = when (type) {
            "middle_layer_init" -> listOf(message("middle_layer_init_finish", null, JsonNull))
            "initialize", "login" ->
                if (type == failReceiptOf) {
                    listOf(receipt(id, false))
                } else {
                    listOf(receipt(id, true), if (type == "login") login(id, data) else initializeFinish(id))
                }
            else -> emptyList()
        }
        for (reply in replies) {
            val out = Message.obtain()
            out.data = Bundle().apply { putString("message", reply.toString()) }
            msg.replyTo.send(out)
        }
    }

    private fun message(type: String, id: String?, data: JsonElement) = buildJsonObject {
        put("type", type)
        put("id", id)
        put("data", data)
    }

    private fun receipt(id: String?, success: Boolean) = message("receipt", null, buildJsonObject {
        put("id", id)
        put("success", success)
    })

    private fun initializeFinish(id: String?) = message("initialize_finish", id, buildJsonObject {
        putJsonObject("cgpn") { put("version", protocolVersion) }
    })

    /** Grants the signed-in account to the client that asked, for the scopes it asked. */
    private fun login(id: String?, data: JsonObject?): JsonObject {
        val kid = kid ?: return message("login", id, JsonNull)
        return message("login", id, buildJsonObject {
            put("kid", kid)
            put("mac_key", macKey)
            put("token_type", "mac")
            put("mac_algorithm", "hmac-sha-1")
            put("client_id", data?.get("client_id") ?: JsonNull)
            put("scopes", data?.get("scopes") ?: JsonNull)
        })
    }

}

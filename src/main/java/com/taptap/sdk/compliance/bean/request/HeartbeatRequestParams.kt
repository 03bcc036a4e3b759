/*
 * Serializable heartbeat request payload that sends the session id under the key session_id.
 */
package com.taptap.sdk.compliance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequestParams(
    @SerialName("session_id")
    val sessionId: String = ""
)

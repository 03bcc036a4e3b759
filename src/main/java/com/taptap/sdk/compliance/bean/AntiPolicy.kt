package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Anti-addiction policy information
 */
@Serializable
data class AntiPolicy(
    /**
     * Whether to enable anti-addiction
     */
    @SerialName("policy_active")
    val policyActive: String? = "",
    /**
     * Anti-addiction mode
     */
    @SerialName("policy_model")
    val policyModel: String? = "",
    /**
     * Anti-addiction policy message interval
     */
    @SerialName("policy_heartbeat_interval")
    val policyHeartbeatInterval: Int? = 0
)

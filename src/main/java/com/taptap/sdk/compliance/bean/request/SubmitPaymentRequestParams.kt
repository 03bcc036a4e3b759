/*
 * Serializable request body holding one required integer payment amount.
 */
package com.taptap.sdk.compliance.bean.request

import kotlinx.serialization.Serializable

@Serializable
data class SubmitPaymentRequestParams(
    val amount: Int
)

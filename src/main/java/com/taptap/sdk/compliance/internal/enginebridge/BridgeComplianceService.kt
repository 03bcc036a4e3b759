/*
 * Declares the compliance calls a game engine makes through the bridge; the query methods each
 * take an EngineBridgeCallback, while startup and exit take none.
 */
package com.taptap.sdk.compliance.internal.enginebridge

import android.app.Activity
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

/** The compliance calls a game engine makes; results come back as JSON strings. */
interface BridgeComplianceService {
    /**
     * Apart from the per-call callbacks, this is the only way the service receives a callback that
     * does not belong to a single query.
     */
    fun registerComplianceCallback(callback: EngineBridgeCallback)

    fun startup(activity: Activity, userId: String)

    fun checkPaymentLimit(activity: Activity, amount: Int, callback: EngineBridgeCallback)

    fun submitPayment(amount: Int, callback: EngineBridgeCallback)

    fun exit()

    fun getUserAgeRange(callback: EngineBridgeCallback)

    fun getUserRemainTime(callback: EngineBridgeCallback)

    fun getCurrentAccessToken(callback: EngineBridgeCallback)
}

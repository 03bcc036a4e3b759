/*
 * Maps each compliance endpoint to one call on netApi. Bodies are built either by hand as a
 * JSONObject or by serialising a request bean with jsonOf; the anti-addiction endpoints also carry
 * the current user's token through withToken. Every call ends in enqueue, which wraps the request
 * in a TapHttpCall with a parser decoding the answer to the callback's type and the default retry.
 * The call is launched on complianceScope, and the outcome is handed to the main thread with
 * dispatchMain. No call keeps state between calls; the token and user id are read from UserModel
 * and TapComplianceInternal when the request is built.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.bean.request.HeartbeatRequestParams
import com.taptap.sdk.compliance.bean.request.IdentityVerifyRequestParams
import com.taptap.sdk.compliance.bean.request.SubmitPaymentRequestParams
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.complianceScope
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONArray
import org.json.JSONObject

/**
 * The compliance server's calls. Each runs off the main thread; its callback is called on the main
 * thread, if given, with the answer's data or the failure (TapHttpException).
 */
internal object IdentityVerifyApi {

    /**
     * Sent without the token header, as it is used before the user has a token.
     */
    fun getRealNameConfig(callback: TapTapCallback<RealNameConfig>) {
        enqueue(netApi.get("/real-name/v1/config"), callback)
    }

    /** Real-name state from the TapTap account's authorization. */
    fun getTokenWithTapToken(accessToken: AccessToken, callback: TapTapCallback<IdentityVerifyState>) {
        // The body pairs the game's user id with the TapTap account's kid, MAC key and scopes.
        val body = JSONObject()
            .put("user_identifier", TapComplianceInternal.getUserId())
            .put("kid", accessToken.kid)
            .put("mac_key", accessToken.macKey)
            .put("scopes", JSONArray(accessToken.scopes))
        enqueue(netApi.postJson("/real-name/v1/anti-addiction-token-taptap").addBody(body), callback)
    }

    fun requestIdentityVerifyInfoManually(name: String, idCard: String, callback: TapTapCallback<IdentityVerifyState>) {
        // The serialised bean is extended with the user id, which the bean itself does not carry.
        val body = jsonOf(IdentityVerifyRequestParams(name, idCard))
            .put("user_identifier", TapComplianceInternal.getUserId())
        enqueue(netApi.postJson("/real-name/v1/manual").addBody(body), callback)
    }

    /** The current user's real-name state, e.g. after a review. */
    fun getRealNameState(callback: TapTapCallback<IdentityVerifyState>) {
        enqueue(netApi.get("/real-name/v1/state").addQuery("user_identifier", TapComplianceInternal.getUserId()), callback)
    }

    fun getUserAntiConfig(callback: TapTapCallback<UserAntiConfig>) {
        enqueue(netApi.get("/anti-addiction/v1/config").withToken(), callback)
    }

    /** Starts counting the play time of [sessionId]. */
    fun checkPlay(sessionId: String, callback: TapTapCallback<CheckPlayResult>) {
        // checkPlay and heartbeat send the same session body and differ only in path.
        enqueue(netApi.postJson("/anti-addiction/v1/play").addBody(jsonOf(HeartbeatRequestParams(sessionId))).withToken(), callback)
    }

    fun heartbeat(sessionId: String, callback: TapTapCallback<CheckPlayResult>) {
        enqueue(netApi.postJson("/anti-addiction/v1/heartbeat").addBody(jsonOf(HeartbeatRequestParams(sessionId))).withToken(), callback)
    }

    fun checkPayment(amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
        enqueue(netApi.postJson("/anti-addiction/v1/payment/check").addBody(jsonOf(SubmitPaymentRequestParams(amount))).withToken(), callback)
    }

    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>?) {
        enqueue(netApi.postJson("/anti-addiction/v1/payment/submit").addBody(jsonOf(SubmitPaymentRequestParams(amount))).withToken(), callback)
    }

    /**
     * Without a current user the header is still sent, with an empty value.
     */
    private fun TapHttpRequest.withToken() =
        addHeader("X-TAP-Anti-Addiction-Token", UserModel.getCurrentUser()?.accessToken.orEmpty())

    /**
     * The bean is encoded to a string and parsed back into a JSONObject, so addBody gets a
     * JSONObject and callers can put more fields on it.
     */
    private inline fun <reified T> jsonOf(params: T) = JSONObject(TapJson.json.encodeToString(params))

    /**
     * reified T lets the parser decode the answer to the callback's own type; a null callback
     * still sends the request.
     */
    private inline fun <reified T> enqueue(request: TapHttpRequest, callback: TapTapCallback<T>?) {
        val call = TapHttpCall(
            request,
            TapHttpParser.SdkDefaultParser { TapJson.json.decodeFromJsonElement<T>(it) },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        )
        // The request runs on an IO thread, so dispatchMain posts the callback to the main looper.
        // Errors that are not TapTapException are wrapped, with an empty message when they have
        // none.
        complianceScope.launch {
            call.enqueueResult()
                .onSuccess { dispatchMain { callback?.onSuccess(it) } }
                .onFailure { error ->
                    dispatchMain { callback?.onFail(error as? TapTapException ?: TapTapException(error.message.orEmpty(), error)) }
                }
        }
    }
}

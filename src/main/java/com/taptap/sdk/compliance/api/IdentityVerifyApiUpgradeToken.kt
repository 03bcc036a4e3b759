/*
 * Exchanges a cached legacy (v1) token for an IdentityVerifyState by posting it, together with the
 * current user identifier, to the token-upgrade endpoint. The result or error reaches the callback
 * on the main thread through dispatchMain. A request is only sent when the cached pair holds a
 * usable token. When the request fails, the legacy token cached for the current user id is
 * cleared.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.request.UpgradeTokenRequestParams
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.call.ITapHttpCall
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

/**
 * for v1 token
 *
 * Upgrades a cached legacy (v1) anti-addiction token.
 */
internal suspend fun upgradeTokenWithLegacy(callback: TapTapCallback<IdentityVerifyState>) {
    val legacyAccessToken = TapComplianceSettings.getCachedLegacyAccessToken()
    // Both parts of the cached pair must pass: a non-empty token string and a second value of zero
    // or more. If either fails, no request is made.
    if (legacyAccessToken.first.isNotEmpty() && legacyAccessToken.second >= 0) {
        logInfo("has cached v1 token")
        // If serializing the request params throws, the error is logged and body becomes null. The
        // request is still sent, with an empty JSON object plus user_identifier.
        val body: String? = try {
            TapJson.json.encodeToString(UpgradeTokenRequestParams(legacyAccessToken.first))
        } catch (e: Exception) {
            TapLogger.loge("TapJson", null, e)
            null
        }
        val request = netApi.postJson("/real-name/v1/anti-addiction-token-upgrade")
        val postBody = if (body != null) JSONObject(body) else JSONObject()
        postBody.put("user_identifier", TapComplianceInternal.getUserId())
        request.addBody(postBody)
        // The header carries the current user's access token, or an empty string when there is no
        // current user. The value returned by addHeader becomes the request passed to the call.
        val param = request.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.getCurrentUser()?.accessToken ?: ""
        )
        val call: ITapHttpCall<IdentityVerifyState> = TapHttpCall(
            param,
            TapHttpParser.SdkDefaultParser { TapJson.json.decodeFromJsonElement<IdentityVerifyState>(it) },
            TapHttpRetry.SdkDefault(param.backoffHandler)
        )
        call.enqueueResult()
            .onSuccess { state ->
                dispatchMain {
                    callback.onSuccess(state)
                }
            }
            .onFailure { error ->
                dispatchMain {
                    // Errors that are not TapTapException are wrapped using their message, or an
                    // empty string when the message is null.
                    callback.onFail(error as? TapTapException ?: TapTapException(error.message.orEmpty()))
                }
                // clean v1 token
                TapComplianceSettings.clearLegacyCachedToken(TapComplianceInternal.getUserId())
            }
        return
    }
    // This failure is invoked directly, not through dispatchMain, so it runs on the caller's
    // thread.
    callback.onFail(TapTapException("legacy token invalid"))
}

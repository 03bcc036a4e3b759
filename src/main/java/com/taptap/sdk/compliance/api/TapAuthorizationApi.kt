/*
 * Runs a TapTap authorization step for real-name verification. It shows a loading indicator and
 * obtains a TapTap access token through TapLoginModel. That token is then exchanged through
 * IdentityVerifyApi.getTokenWithTapToken, and the returned verification state is routed to the
 * TapAuthorizationCallback. Failures of the token request and of the exchange both end in
 * goToRealNameManual, while cancelling the token request calls onCancel. The loading indicator is
 * dismissed inside the asynchronous callback branches, not by the caller.
 */
package com.taptap.sdk.compliance.api

import android.app.Activity
import com.taptap.sdk.compliance.TapAuthorizationCallback
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.login.AccessToken

object TapAuthorizationApi {

    fun checkAuthorizationFromTapTap(
        activity: Activity,
        callback: TapAuthorizationCallback
    ) {
        // runCatching only catches exceptions thrown synchronously while showing loading or
        // starting the token request. Errors reported later arrive through the callbacks below.
        runCatching {
            ComplianceUIHelper.showLoading(activity)

            TapLoginModel.getTapIdentifyToken(activity, object : TapTapCallback<AccessToken> {
                override fun onSuccess(result: AccessToken) {
                    // Loading stays visible here and is dismissed once the exchange request
                    // answers.
                    uploadTapAuthorizationInfo(result, callback)
                }

                override fun onCancel() {
                    ComplianceUIHelper.dismissLoading()
                    ComplianceUIHelper.showToast(activity, "授权取消")
                    callback.onCancel()
                }

                // A failed token fetch falls back to manual real-name entry rather than reporting
                // the exception to the caller.
                override fun onFail(exception: TapTapException) {
                    ComplianceUIHelper.dismissLoading()
                    ComplianceUIHelper.showToast(activity, "授权失败")
                    callback.goToRealNameManual()
                }

            })
        }.onFailure {
            it.printStackTrace()
            callback.goToRealNameManual()
        }
    }

    private fun uploadTapAuthorizationInfo(
        accessToken: AccessToken,
        callback: TapAuthorizationCallback
    ) {
        IdentityVerifyApi.getTokenWithTapToken(
            accessToken,
            object : TapTapCallback<IdentityVerifyState> {
                override fun onSuccess(result: IdentityVerifyState) {
                    ComplianceUIHelper.dismissLoading()
                    // "pass" completes authorization and "waiting" shows the under-review path.
                    // Any other value goes to manual entry.
                    when (result.verifyState) {
                        "pass" -> {
                            // 走登录逻辑
                            callback.onSuccess(result)
                        }
                        "waiting" -> {
                            // 走审核中弹窗
                            callback.goToUnderReview()
                        }
                        else -> {
                            // 走填写实名信息逻辑
                            callback.goToRealNameManual()
                        }
                    }
                }

                // A failed exchange is logged and falls back to manual entry, the same as an
                // unrecognized state.
                override fun onFail(exception: TapTapException) {
                    logError(exception.message, exception)
                    ComplianceUIHelper.dismissLoading()
                    callback.goToRealNameManual()
                }

            })
    }
}

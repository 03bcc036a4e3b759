package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.bean.IdentityVerifyState

/**
 * Outcome of the real-name check with the TapTap authorization.
 */
interface TapAuthorizationCallback {
    fun onSuccess(identifyState: IdentityVerifyState)

    fun onCancel()

    fun onFail(e: Throwable?)

    fun goToUnderReview()

    fun goToRealNameManual()
}

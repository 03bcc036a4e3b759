package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.bean.IdentityVerifyState

/**
 * What the manual real-name dialog hands on to the compliance flow.
 */
interface RealNameVerifyCallback {
    fun onCloseRealName()

    fun onRealNameResult(identifyState: IdentityVerifyState)
}

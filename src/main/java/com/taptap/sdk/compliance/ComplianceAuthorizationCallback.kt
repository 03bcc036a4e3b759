package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.bean.IdentityVerifyState

/**
 * What the authorization dialog hands on to the compliance flow.
 */
interface ComplianceAuthorizationCallback {
    fun onCloseRealName()

    /** [hasAuthRecord] is true when a TapTap authorization was tried and did not pass. */
    fun goToRealNameManual(hasAuthRecord: Boolean)

    fun onRealNameSuccess(identifyState: IdentityVerifyState)

    fun goToUnderReview()
}

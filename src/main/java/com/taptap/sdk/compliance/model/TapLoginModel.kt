/*
 * Requests a TapTap authorization with a compliance scope and checks whether a token already holds
 * that scope. The scope depends on TapComplianceInternal.withUserAgeInfo: when true it is
 * "compliance", otherwise "compliance_basic".
 */
package com.taptap.sdk.compliance.model

import android.app.Activity
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

internal object TapLoginModel {

    /**
     * Resolved on first use; the cast throws if ServiceManager returns null or another type.
     */
    private val tapTapLoginService by lazy {
        ServiceManager.getService(LoginService::class.java) as LoginService
    }

    fun getTapIdentifyToken(activity: Activity, callback: TapTapCallback<AccessToken>) {
        val permission =
            if (TapComplianceInternal.withUserAgeInfo) "compliance" else "compliance_basic"
        tapTapLoginService.authorizeWithScopes(
            activity,
            arrayOf(permission),
            callback,
            AccessToken::class.java
        )
    }

    fun checkAccessTokenLocally(currentToken: AccessToken? = null): Boolean {
        val token = currentToken ?: tapTapLoginService.getCurrentTapAccount()?.getSdkToken()
        // With no token, or a token without scopes, the check returns false.
        val scopes = token?.scopes ?: return false
        val withUserAgeInfo = TapComplianceInternal.withUserAgeInfo
        // With age info only "compliance" passes; without it either scope passes. For example, a
        // token holding just "compliance_basic" passes only when withUserAgeInfo is false.
        return if (withUserAgeInfo) scopes.contains("compliance") else scopes.contains(
            "compliance"
        ) || scopes.contains("compliance_basic")
    }

    fun isTapLoggedIn(): Boolean {
        return tapTapLoginService.getCurrentTapAccount()?.getSdkToken() != null
    }

}

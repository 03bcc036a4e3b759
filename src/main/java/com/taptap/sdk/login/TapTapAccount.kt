package com.taptap.sdk.login

/** The TapTap account authorized in this process. */
class TapTapAccount(private val accessToken: AccessToken) {
    fun getSdkToken(): AccessToken = accessToken
}

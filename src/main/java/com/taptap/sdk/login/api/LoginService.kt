package com.taptap.sdk.login.api

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.servicemanager.ServiceManager

interface LoginService : ServiceManager.Service {
    /** Asks TapTap for [scopes]; the callback gets the granted token as [clazz]. */
    fun <T> authorizeWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<T>, clazz: Class<T>)

    fun getCurrentTapAccount(): TapTapAccount?
}

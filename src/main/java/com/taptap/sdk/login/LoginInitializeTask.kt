package com.taptap.sdk.login

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.login.internal.LoginServiceImpl
import com.taptap.sdk.startup.task.InitializeTask

/** The login module's init: keeps the game's client id for the authorizations to come. */
class LoginInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        LoginServiceImpl.clientId = options.clientId
    }
}

package com.taptap.sdk.initializer.api.check

object TapSdkChecker {
    @Volatile
    internal var initialized = false

    /** True once TapTapSdk.init has run. */
    @JvmStatic
    fun checkInitialize(): Boolean = initialized
}

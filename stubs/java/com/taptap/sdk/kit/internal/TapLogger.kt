// Stand-in for the TapTap kit library (outside code that can't be had): the logger.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logd(tag: String, message: String?) {
        Log.d(tag, message.orEmpty())
    }

    fun logi(tag: String, message: String?) {
        Log.i(tag, message.orEmpty())
    }

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message.orEmpty(), throwable)
    }
}

fun logInfo(message: String?) = TapLogger.logi("TapSDK", message)

fun logError(message: String?, throwable: Throwable? = null) = TapLogger.loge("TapSDK", message, throwable)

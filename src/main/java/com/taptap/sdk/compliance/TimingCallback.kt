package com.taptap.sdk.compliance

import com.taptap.sdk.kit.internal.callback.TapTapCallback

/**
 * The work behind TimingHandler's messages.
 */
internal interface TimingCallback {
    /** Syncs the play time with the server; success keeps the periodic sync going, failure ends it. */
    fun countTime(callback: TapTapCallback<Boolean>)

    /** One second of the final countdown; true ends the countdown. */
    fun countDown(): Boolean

    fun childTimeRunOut()

    fun syncServerError()

    fun unbind()
}

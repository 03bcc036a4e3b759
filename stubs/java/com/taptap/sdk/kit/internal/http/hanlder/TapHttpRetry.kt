// Stand-in for the TapTap kit library (outside code that can't be had): when to try a request again.
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.http.TapHttpBackoff
import com.taptap.sdk.kit.internal.http.TapHttpException

interface TapHttpRetry {
    /** Milliseconds to wait before try [attempt] + 1, or null to give up with [error]. */
    fun retryDelay(attempt: Int, error: TapHttpException): Long?

    /** Network failures are tried again with the backoff; the server's own answers are final. */
    class SdkDefault(private val backoff: TapHttpBackoff) : TapHttpRetry {
        override fun retryDelay(attempt: Int, error: TapHttpException): Long? =
            if (error is TapHttpException.NetworkError && attempt < backoff.maxRetries) backoff.delayFor(attempt) else null
    }
}

// Stand-in for the TapTap kit library (outside code that can't be had): one request, with its retries.
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

interface ITapHttpCall<T> {
    /** Runs the request off the main thread; the result is the parsed data or a TapHttpException. */
    suspend fun enqueueResult(): Result<T>
}

class TapHttpCall<T>(
    private val request: TapHttpRequest,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) : ITapHttpCall<T> {
    override suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) { send() }

    private suspend fun send(): Result<T> {
        var attempt = 0
        while (true) {
            val error = try {
                val (code, body) = request.execute()
                return Result.success(parser.parse(code, body))
            } catch (e: IOException) {
                TapHttpException.NetworkError(e)
            } catch (e: TapHttpException) {
                e
            }
            delay(retry.retryDelay(attempt++, error) ?: return Result.failure(error))
        }
    }
}

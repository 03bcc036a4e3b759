// Stand-in for the TapTap kit library (outside code that can't be had): HTTP failures.
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.exception.TapTapException

/** The error object of a server answer whose "success" is false. */
class TapServerError(val code: Int, val msg: String?, val error: String?, val description: String?)

sealed class TapHttpException(message: String, cause: Throwable? = null) : TapTapException(message, cause) {
    /** The server answered, and refused: [error] is what it said. */
    class ServerError(val error: TapServerError, val httpCode: Int) :
        TapHttpException(error.msg ?: error.description ?: "server error $httpCode")

    /** The server could not be reached. */
    class NetworkError(cause: Throwable) : TapHttpException(cause.message ?: "network error", cause)

    /** The answer could not be read. */
    class ParseError(cause: Throwable) : TapHttpException(cause.message ?: "parse error", cause)
}

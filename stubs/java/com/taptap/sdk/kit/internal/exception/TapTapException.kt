// Stand-in for the TapTap kit library (outside code that can't be had): the SDK's exception.
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String = "", cause: Throwable? = null) : Exception(message, cause)

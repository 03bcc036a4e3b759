// Stand-in for the TapTap kit library (outside code that can't be had): a business-log channel.
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(action: String, params: Map<String, String>)
}

// Stand-in for the TapTap kit library (outside code that can't be had): results to a game engine.
package com.taptap.sdk.kit.internal.enginebridge

interface EngineBridgeCallback {
    fun onResult(result: String)
}

// Stand-in for the TapTap kit library (outside code that can't be had): the application context.
package com.taptap.sdk.kit.internal

import android.content.Context

object TapTapKit {
    lateinit var context: Context
}

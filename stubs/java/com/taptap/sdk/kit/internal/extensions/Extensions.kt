// Stand-in for the TapTap kit library (outside code that can't be had): view and error helpers.
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Resources
import android.os.SystemClock
import android.view.View
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttpException

fun View?.gone() {
    this?.visibility = View.GONE
}

fun View?.visible() {
    this?.visibility = View.VISIBLE
}

fun Float.toPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** Clicks closer together than [interval] ms after the last accepted one are dropped. */
fun View.setDebounceClickListener(interval: Long = 500L, onClick: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last == 0L || now - last >= interval) {
            last = now
            onClick(it)
        }
    }
}

/** A business error is one the server answered with, as opposed to a network or parse failure. */
fun TapTapException.isBusinessError(): Boolean = this is TapHttpException.ServerError

package com.taptap.sdk.compliance.extensions

import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window

/** Runs [block] on the main thread: at once when already there, else posted to it. */
fun dispatchMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/** Posts [block] to the main thread, so it runs after the work already queued there (such as layout). */
fun runOnMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

@Suppress("DEPRECATION")
fun Window.hideNavBar() {
    decorView.systemUiVisibility = decorView.systemUiVisibility or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

/** Holo themes draw a coloured divider under the (hidden) title; it is made transparent. */
fun Dialog.fixHoloThemeIssue() {
    val dividerId = context.resources.getIdentifier("titleDivider", "id", "android")
    if (dividerId != 0) {
        findViewById<View>(dividerId)?.setBackgroundColor(Color.TRANSPARENT)
    }
}

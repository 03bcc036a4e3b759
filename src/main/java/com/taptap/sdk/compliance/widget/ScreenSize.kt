/*
 * Reads the activity's current display size in pixels.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity

fun Activity.getScreenWidth(): Int = resources.displayMetrics.widthPixels

fun Activity.getScreenHeight(): Int = resources.displayMetrics.heightPixels

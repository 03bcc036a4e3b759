package com.taptap.sdk.login.impl.data.model

import android.content.res.Configuration

enum class Orientation(private val value: Int) {
  PORTRAIT(Configuration.ORIENTATION_PORTRAIT),
  LANDSCAPE(Configuration.ORIENTATION_LANDSCAPE),
  ;

  companion object {
    /** A Configuration.ORIENTATION_* value; anything but portrait counts as landscape. */
    fun from(value: Int): Orientation = entries.firstOrNull { it.value == value } ?: LANDSCAPE
  }
}

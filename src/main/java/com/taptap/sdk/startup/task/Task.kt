package com.taptap.sdk.startup.task

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

interface InitializeTask {
    fun execute(context: Context, options: TapTapSdkOptions)
}

/** One init step of a module, as its Sdk_*_TaskFactory lists it. */
data class Task(
    val uniqueName: String,
    val initializeTask: Class<out InitializeTask>,
    val async: Boolean = false,
    val priority: Int = 0,
    val dependences: Set<String> = emptySet(),
)

package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.TaskRunner

/** Options of one module, such as TapTapComplianceOptions, handed to init in TapTapSdkOptions. */
interface TapTapSdkBaseOptions

object TapTapSdk {
    /** The modules whose factories are looked for; one that is not in the build is skipped. */
    private val MODULES = listOf("tap_common", "tap_login", "tap_compliance")

    /** Registers the modules' services, then runs their init tasks. */
    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions) {
        TapTapKit.context = context.applicationContext ?: context
        ServiceManager.load(MODULES)
        TaskRunner.run(context, options, TaskRunner.loadTasks(MODULES))
        TapSdkChecker.initialized = true
    }
}

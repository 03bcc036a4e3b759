/*
 * Runs as a startup initialize task declared to depend on the gid, db and login tasks. Outside the
 * global region it copies compliance settings and the client id and region from the SDK options
 * into shared fields on TapComplianceInternal. It then reports an init event through
 * ComplianceTracker, logs the stored values and sets the companion's initialized flag.
 */
package com.taptap.sdk.compliance.internal

import android.content.Context
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(
  dependsOn = [
    "com.taptap.sdk.gid.GidInitializeTask",
    "com.taptap.sdk.db.DBInitializeTask",
    "com.taptap.sdk.login.LoginInitializeTask"
  ]
)
class ComplianceInitializeTask : InitializeTask {
  override fun execute(context: Context, options: TapTapSdkOptions) {
    // 国际区域直接跳过
    if (options.region == RegionType.GLOBAL) {
      // Returning here leaves initialized false and the TapComplianceInternal fields unassigned by
      // this task.
      return
    }
    // The first TapTapComplianceOptions among the module options is used; if none was supplied, a
    // default-constructed one supplies the values.
    val complianceOptions = options.moduleOptions.filterIsInstance<TapTapComplianceOptions>().firstOrNull() ?: TapTapComplianceOptions()
    TapComplianceInternal.showSwitchAccount = complianceOptions.showSwitchAccount
    TapComplianceInternal.withUserAgeInfo = complianceOptions.useAgeRange
    TapComplianceInternal.clientId = options.clientId
    TapComplianceInternal.regionType = options.region

    // 上报初始化统计
    ComplianceTracker.trackInit()

    // 打印日志
    logInfo(
      "TapCompliance init: showSwitchAccount=${TapComplianceInternal.showSwitchAccount}" +
        ", withUserAgeInfo=${TapComplianceInternal.withUserAgeInfo}" +
        ", clientId=${TapComplianceInternal.clientId}" +
        ", regionType=${TapComplianceInternal.regionType}"
    )

    // Set last, so the flag turns true only after the shared fields are assigned and the init
    // event is reported.
    initialized = true
  }

  companion object {
    internal var initialized = false
  }
}

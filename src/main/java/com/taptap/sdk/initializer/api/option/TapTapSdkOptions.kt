/*
 * Options given to TapTapSdk.init; only clientId is required, with an empty token, CN and no
 * module options as defaults.
 */
package com.taptap.sdk.initializer.api.option

import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.initializer.api.model.RegionType

class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String = "",
    val region: RegionType = RegionType.CN,
    /** Each module's own options, e.g. TapTapComplianceOptions. */
    val moduleOptions: List<TapTapSdkBaseOptions> = emptyList(),
)

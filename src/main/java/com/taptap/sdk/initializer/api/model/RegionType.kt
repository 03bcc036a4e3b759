/*
 * The region a game runs in; TapTapSdkOptions defaults to CN.
 */
package com.taptap.sdk.initializer.api.model

enum class RegionType { CN, GLOBAL }

package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.http.TapHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The compliance server's base URL: a setting, read at each request. */
internal const val SERVER_URL_PROPERTY = "tapsdk.compliance.server"

/** The compliance server; every request names the game's client id. */
internal val netApi = TapHttpClient(
    baseUrl = { System.getProperty(SERVER_URL_PROPERTY) },
    headers = { mapOf("X-Client-ID" to TapComplianceInternal.clientId) }
)

/** Where the compliance requests run. */
internal val complianceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/*
 * Sends compliance business-log events through an openlog obtained lazily from the OpenLogService.
 * Each track method builds a string map with func_name, adding session_id, caller params and
 * optional error fields where it takes them. That map is serialized to JSON and passed as the
 * single "args" entry to reportBizLog, together with an action name. If serialization fails, the
 * literal "json convert error" is sent as args instead.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.compliance.BuildConfig
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.serializer

/**
 * 合规统计上报
 */
object ComplianceTracker {

  private val openLogService by lazy {
    // Resolved only on the first access to loggerHelper, so no service lookup happens until the
    // first report.
    ServiceManager.getService(OpenLogService::class.java) as OpenLogService
  }

  private val loggerHelper: ITapOpenlog? by lazy {
    // Nullable: when obtainOpenlog gives null, reportBizLog still writes the local log line but
    // sends nothing.
    openLogService.obtainOpenlog("TapCompliance", BuildConfig.VERSION_NAME)
  }

  /**
   * 初始化上报
   */
  internal fun trackInit() {
    val params = mutableMapOf(
      "func_name" to "init"
    )
    reportBizLog("init", mapOf("args" to (params.toJsonString() ?: "json convert error")))
  }

  /**
   * 开始上报
   */
  internal fun trackStart(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
    val args = mutableMapOf(
      "func_name" to funcName,
      "session_id" to sessionId
    )
    // Caller params are merged after func_name and session_id, so a caller key with either name
    // replaces that value.
    args.putAll(params)
    reportBizLog("start", mapOf("args" to (args.toJsonString() ?: "json convert error")))
  }

  /**
   * 取消上报
   */
  internal fun trackCancel(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
    val args = mutableMapOf(
      "func_name" to funcName,
      "session_id" to sessionId
    )
    args.putAll(params)
    reportBizLog("cancel", mapOf("args" to (args.toJsonString() ?: "json convert error")))
  }

  /**
   * 成功上报
   */
  internal fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
    val args = mutableMapOf(
      "func_name" to funcName,
      "session_id" to sessionId
    )
    args.putAll(params)
    reportBizLog("success", mapOf("args" to (args.toJsonString() ?: "json convert error")))
  }

  /**
   * 失败上报
   */
  internal fun trackFail(
    funcName: String,
    sessionId: String,
    params: Map<String, String> = emptyMap(),
    errorCode: Int? = null,
    errorMessage: String? = null
  ) {
    val args = mutableMapOf(
      "func_name" to funcName,
      "session_id" to sessionId
    )
    args.putAll(params)
    // error_code and error_msg are added only when given and after params, so they override
    // same-named caller entries; for example, errorCode 1001 is stored as "1001".
    if (errorCode != null) {
      args["error_code"] = errorCode.toString()
    }
    if (errorMessage != null) {
      args["error_msg"] = errorMessage
    }
    reportBizLog("fail", mapOf("args" to (args.toJsonString() ?: "json convert error")))
  }

  private fun reportBizLog(action: String, paramMap: Map<String, String> = emptyMap()) {
    logInfo("reportBizLog: action=$action, params=$paramMap")
    // For example, trackCancel("x", "s") sends action "cancel" with params
    // {args={"func_name":"x","session_id":"s"}}.
    loggerHelper?.reportBusinessLog(action = action, params = paramMap)
  }

  // 序列化为 JSON，失败时记录日志并返回 null
  private inline fun <reified T> T.toJsonString(): String? = try {
    // The serializer comes from the reified static type T, here a MutableMap of String to String,
    // not from the runtime class.
    TapJson.json.encodeToString(TapJson.json.serializersModule.serializer<T>(), this)
  } catch (e: Exception) {
    TapLogger.loge("TapJson", throwable = e)
    null
  }
}

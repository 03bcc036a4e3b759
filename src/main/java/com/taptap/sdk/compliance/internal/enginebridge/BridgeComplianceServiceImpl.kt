/*
 * Adapts the compliance SDK to a game engine bridge. Each engine call is forwarded to
 * TapTapCompliance or TapComplianceInternal, and every reply reaches the engine as a JSON string
 * passed to EngineBridgeCallback.onResult. Asynchronous SDK callbacks are wrapped in anonymous
 * objects that flatten their results into JSON. Payment replies share one shape: success is 0 or
 * -1, and description carries the exception message on failure. The class keeps no state of its
 * own.
 */
package com.taptap.sdk.compliance.internal.enginebridge

import android.app.Activity
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.logInfo
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

/**
 * 游戏引擎的代理Compliance服务实现
 * 该类调用实际的TapTap防沉迷SDK作为游戏引擎的代理来实现相关功能
 */
class BridgeComplianceServiceImpl : BridgeComplianceService {
    /**
     * Registers a new listener with the SDK on each call; results reach the engine only through
     * the given callback, never through a return value.
     */
    override fun registerComplianceCallback(callback: EngineBridgeCallback) {
        logInfo("registerComplianceCallback from engine bridge")

        TapTapCompliance.registerComplianceCallback(object : TapTapComplianceCallback {
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                // When extra is null, extraObj is null, and JSONObject.put with a null value drops
                // the extras key, so the engine receives only the code field.
                val extraObj = extra?.let {
                    JSONObject().apply {
                        extra.forEach { (key, value) ->
                            put(key, value)
                        }
                    }
                }
                val resultJson = JSONObject().apply {
                    put("code", code)
                    put("extras", extraObj)
                }.toString()
                logInfo("engine bridge callback: result=$resultJson")
                callback.onResult(resultJson)
            }

        })
    }

    override fun startup(activity: Activity, userId: String) {
        logInfo("startup from engine bridge")
        TapTapCompliance.startup(activity, userId)
    }

    override fun checkPaymentLimit(
        activity: Activity,
        amount: Int,
        callback: EngineBridgeCallback
    ) {
        logInfo("checkPaymentLimit from engine bridge: amount=$amount")
        TapTapCompliance.checkPaymentLimit(activity, amount, object :
            TapTapCallback<CheckPaymentResult> {
            override fun onSuccess(result: CheckPaymentResult) {
                val resultJson = JSONObject().apply {
                    put("success", 0)
                    // The Boolean status is turned into a number so the engine reads a plain
                    // integer; for example, status true gives status 1 alongside success 0.
                    put("status", if (result.status) 1 else 0)
                    put("title", result.title)
                    put("description", result.description)
                }.toString()
                callback.onResult(resultJson)
            }

            // Failure replies carry success -1 and the exception message; if that message is null,
            // put leaves the description key out entirely.
            override fun onFail(exception: TapTapException) {
                val resultJson = JSONObject().apply {
                    put("success", -1)
                    put("description", exception.message)
                }.toString()
                callback.onResult(resultJson)
            }
        })
    }

    override fun submitPayment(amount: Int, callback: EngineBridgeCallback) {
        logInfo("submitPayment from engine bridge: amount=$amount")
        // The JsonElement payload returned by the SDK is ignored; on success the engine receives
        // only the success flag.
        TapTapCompliance.submitPayment(amount, object : TapTapCallback<JsonElement> {
            override fun onSuccess(result: JsonElement) {
                val resultJson = JSONObject().apply {
                    put("success", 0)
                }.toString()
                callback.onResult(resultJson)
            }

            override fun onFail(exception: TapTapException) {
                val resultJson = JSONObject().apply {
                    put("success", -1)
                    put("description", exception.message)
                }.toString()
                callback.onResult(resultJson)
            }
        })
    }

    override fun exit() {
        logInfo("exit from engine bridge")
        TapTapCompliance.exit()
    }

    /**
     * Reads the age range synchronously and replies at once, without logging, unlike the other
     * getters in this class.
     */
    override fun getUserAgeRange(callback: EngineBridgeCallback) {
        val ageRangeJson = JSONObject().apply {
            put("ageRange", TapComplianceInternal.getUserAgeRange())
        }.toString()
        callback.onResult(ageRangeJson)
    }

    /**
     * Remaining time, like the token below, is read synchronously and wrapped under a single key
     * before the callback fires.
     */
    override fun getUserRemainTime(callback: EngineBridgeCallback) {
        logInfo("getUserRemainTime from engine bridge")
        val resultJson = JSONObject().apply {
            put("remainTime", TapTapCompliance.getRemainingTime())
        }.toString()
        callback.onResult(resultJson)
    }

    override fun getCurrentAccessToken(callback: EngineBridgeCallback) {
        logInfo("getCurrentAccessToken from engine bridge")
        val resultJson = JSONObject().apply {
            put("token", TapTapCompliance.getCurrentAccessToken())
        }.toString()
        callback.onResult(resultJson)
    }
}

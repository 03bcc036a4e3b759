/*
 * Public entry points that each call TapSdkChecker.checkInitialize() first and, only when it
 * passes, forward the call to TapComplianceInternal. When the SDK is not initialized, the Unit
 * methods return without doing anything, and the getters return a sentinel value instead.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.serialization.json.JsonElement
import kotlin.jvm.JvmStatic

object TapTapCompliance {

    /**
     * 开启防沉迷
     */
    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapComplianceInternal.startupWithTapTap(activity, userId)
    }

    /**
     * 设置是否显示“切换账号”按钮
     *
     * @param showSwitchAccount 展示切换账号按钮
     */
    @JvmStatic
    fun setShowSwitchAccount(showSwitchAccount: Boolean) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapComplianceInternal.setShowSwitchAccount(showSwitchAccount)
    }

    /**
     * 注册防沉迷回调
     */
    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapComplianceInternal.registerComplianceCallback(callback)
    }

    /**
     * 取消注册防沉迷回调
     */
    @JvmStatic
    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapComplianceInternal.unregisterComplianceCallback(callback)
    }

    /**
     * 检查本次支付金额是否受限
     *
     * @param activity 用于弹出对话框的Activity容器
     * @param amount 本次支付金额
     *
     * @see .registerComplianceCallback
     *
     * @see .unregisterComplianceCallback
     */
    @JvmStatic
    fun checkPaymentLimit(
        activity: Activity,
        amount: Int,
        callback: TapTapCallback<CheckPaymentResult>? = null
    ) {
        // When the SDK is not initialized, the optional callback is never invoked, so a caller
        // waiting on it gets no result at all.
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapComplianceInternal.checkPayment(activity, amount, callback)
    }

    /**
     * 上报支付金额
     *
     * @param amount 本次用户实际支出的金额
     */
    @JvmStatic
    fun submitPayment(
        amount: Int,
        callback: TapTapCallback<JsonElement>? = null
    ) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapComplianceInternal.submitPayment(amount, callback)
    }

    /**
     * 退出，解绑当前用户
     */
    @JvmStatic
    fun exit() {
        // Before initialization exit does nothing, so no user is unbound.
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapComplianceInternal.unbindUser()
    }

    /**
     * 获取剩余游戏时间
     *
     * @return 返回查询到的剩余游戏时间，未初始化时返回 -1
     */
    @JvmStatic
    fun getRemainingTime(): Int {
        // Before initialization this returns -1 rather than a value from TapComplianceInternal, so
        // callers need to check for it.
        if (!TapSdkChecker.checkInitialize()) {
            return -1
        }
        return TapComplianceInternal.getRemainingTime()
    }

    /**
     * Before initialization this returns an empty string instead of a token, so an empty result
     * must not be sent on as a credential.
     */
    @JvmStatic
    fun getCurrentAccessToken(): String {
        if (!TapSdkChecker.checkInitialize()) {
            return ""
        }
        return TapComplianceInternal.getCurrentAccessToken()
    }

    /**
     * This forwards to getUserAgeRange, and it uses the same -1 sentinel as getRemainingTime when
     * the SDK is not initialized.
     */
    @JvmStatic
    fun getAgeRange(): Int {
        if (!TapSdkChecker.checkInitialize()) {
            return -1
        }
        return TapComplianceInternal.getUserAgeRange()
    }
}

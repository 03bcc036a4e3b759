package com.taptap.sdk.compliance

import android.view.View
import android.widget.TextView
import com.taptap.sdk.common.services.OpenLogServiceImpl
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.AGE_LIMIT
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.DURATION_LIMIT
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.INVALID_CLIENT_OR_NETWORK_ERROR
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.LOGIN_SUCCESS
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.REAL_NAME_STOP
import com.taptap.sdk.compliance.internal.ComplianceInitializeTask
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.util.IdCardUtil
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.compliance.server.ComplianceServer
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The rules, branches and error paths under the public calls. */
class ComplianceRulesTest : ComplianceTestBase() {

    @Test
    fun idCardRules() {
        listOf(ADULT, MINOR17, MINOR17.lowercase()).forEach { assertTrue(it, IdCardUtil.isValidatedIdCard(it)) }
        listOf(
            "110101199001011238", // check digit
            "990101199001011237", // no such province
            "110101199002301234", // 30 February
            "11010118991231123X", // before 1900
            "110101" + LocalDate.now().plusDays(2).toString().replace("-", "") + "0000", // born in the future
            "11010119900101123", "11010119900101123A", ""
        ).forEach { assertFalse(it, IdCardUtil.isValidatedIdCard(it)) }
    }

    @Test
    fun manualEntryChecksRejectionAndReview() {
        init()
        server.registerTapAccount("kid-1", "王五", ADULT2)
        server.putUnderReview(ADULT)
        TapTapCompliance.startup(activity, "u1")
        awaitDialog<TapAuthorizationDialog>().click(R.id.tv_disagree_use_button)
        val dialog = awaitDialog<RealNameVerifyDialog>()
        val button = dialog.view!!.findViewById<View>(R.id.tv_function_button)!!
        // Refused locally: the toast comes at once and no request disables the button.
        listOf("" to ADULT to "姓名不能为空", "赵六" to "" to "身份信息不能为空", "赵六" to "110101199001011238" to "请输入正确的身份证号码")
            .forEach { (entry, toast) ->
                enterManual(entry.first, entry.second)
                assertEquals(toast, ShadowToast.getTextOfLatestToast())
                assertTrue(button.isEnabled)
            }
        // An ID card bound to another name: the server's refusal, then the same pair is not sent again.
        enterManual("赵六", ADULT2)
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "姓名与身份证号不匹配" }
        enterManual("赵六", ADULT2)
        assertEquals("认证未通过，请提交真实信息", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
        // Under review: the dialog says so and no result comes; closing stops the real-name flow.
        enterManual("张三", ADULT)
        val tips = dialog.view!!.findViewById<TextView>(R.id.tv_user_authorization_verifying_tips)!!
        waitFor("waiting") { tips.visibility == View.VISIBLE }
        assertEquals("您的实名信息正在审核中，请稍后再试。", tips.text.toString())
        assertTrue(results.isEmpty())
        dialog.click(R.id.iv_close)
        assertEquals(listOf(REAL_NAME_STOP), results)
        // Approved: the same entry passes.
        server.approveReview(ADULT)
        startupManual("u1", "张三", ADULT)
        awaitResult(LOGIN_SUCCESS)
    }

    @Test
    fun globalRegionAndCallsBeforeInit() {
        val payments = mutableListOf<Any>()
        TapTapCompliance.registerComplianceCallback(callback)
        TapTapCompliance.startup(activity, "u1")
        TapTapCompliance.checkPaymentLimit(activity, 100, object : TapTapCallback<CheckPaymentResult> {
            override fun onSuccess(result: CheckPaymentResult) {
                payments += result
            }

            override fun onFail(exception: TapTapException) {
                payments += exception
            }
        })
        init(RegionType.GLOBAL)
        assertTrue(TapSdkChecker.checkInitialize())
        assertFalse(ComplianceInitializeTask.initialized)
        assertTrue(OpenLogServiceImpl.records.isEmpty())
        TapTapCompliance.startup(activity, "u1")
        Thread.sleep(300)
        idle()
        assertTrue(activity.fragmentManager.fragments.isEmpty())
        assertTrue(results.isEmpty() && payments.isEmpty())
        TapTapCompliance.exit() // callbacks registered after init do get results
        assertEquals(1, results.size)
    }

    @Test
    fun startupBranches() {
        // The game's content rating is above the user's age.
        server.minimumAge = 18
        init(options = TapTapComplianceOptions(useAgeRange = false))
        startupManual("u17", "小红", MINOR17)
        awaitResult(AGE_LIMIT)
        assertEquals(-1, TapTapCompliance.getAgeRange())
        // No time left at startup: exit dialog 1001 with the server's reason.
        server.minimumAge = 0
        server.minorDailySeconds = 0
        TapTapCompliance.startup(activity, "u17")
        awaitResult(DURATION_LIMIT)
        assertEquals(1001, awaitDialog<HealthReminderDialog>().limitType())
        // The server forgot the cached token, and knows no v1 token: real-name again, both times.
        val restarted = ComplianceServer()
        System.setProperty("tapsdk.compliance.server", restarted.start())
        TapTapCompliance.startup(activity, "u17")
        awaitDialog<TapAuthorizationDialog>().click(R.id.iv_close)
        assertNull(TapComplianceSettings.getCachedUser("u17"))
        prefs().edit().putString("v1_token_u9", "unknown").putLong("v1_token_time_u9", 1L).commit()
        TapTapCompliance.startup(activity, "u9")
        awaitDialog<TapAuthorizationDialog>().click(R.id.iv_close)
        assertFalse(prefs().contains("v1_token_u9"))
        restarted.stop()
        // Server out of reach: the stored real-name config still opens the dialog; without one, 1200.
        TapTapCompliance.startup(activity, "u9")
        awaitDialog<TapAuthorizationDialog>().click(R.id.iv_close)
        TapComplianceSettings.realNameConfig = null
        prefs().edit().clear().commit()
        TapTapCompliance.startup(activity, "u9")
        awaitResult(INVALID_CLIENT_OR_NETWORK_ERROR)
        assertEquals(listOf(AGE_LIMIT, DURATION_LIMIT, REAL_NAME_STOP, REAL_NAME_STOP, REAL_NAME_STOP, INVALID_CLIENT_OR_NETWORK_ERROR), results)
    }

    @Test
    fun timingErrors() {
        server.heartbeatIntervalSeconds = 60
        init()
        loginMinor("kid")
        // Server out of reach: the interval is counted locally and the heartbeats go on.
        server.stop()
        pass(60)
        waitFor("local count") { TapTapCompliance.getRemainingTime() == 3540 }
        // The server refuses the session: the user is unbound.
        val restarted = ComplianceServer()
        System.setProperty("tapsdk.compliance.server", restarted.start())
        pass(60)
        awaitResult(INVALID_CLIENT_OR_NETWORK_ERROR)
        assertEquals("", TapTapCompliance.getCurrentAccessToken())
        restarted.stop()
    }
}

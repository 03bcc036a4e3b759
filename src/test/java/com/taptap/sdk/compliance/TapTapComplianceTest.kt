/*
 * Calls TapTapCompliance and BridgeComplianceServiceImpl the way a game would, against the
 * loopback server from ComplianceTestBase. The tests cover init and service registration, cached
 * and legacy tokens, heartbeat timing, payment limits, exit and account switching, callback
 * registration, the bridge's JSON answers and the openlog records. Most of them first reach a
 * logged-in user through startupManual or loginMinor, then move the fake clock with pass and wait
 * with waitFor or awaitResult.
 */
package com.taptap.sdk.compliance

import android.view.View
import android.widget.TextView
import com.taptap.sdk.common.services.OpenLogServiceImpl
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.DURATION_LIMIT
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.EXITED
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.LOGIN_SUCCESS
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.REAL_NAME_STOP
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.SWITCH_ACCOUNT
import com.taptap.sdk.compliance.api.ComplianceService
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.ComplianceInitializeTask
import com.taptap.sdk.compliance.internal.ComplianceServiceImpl
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.enginebridge.BridgeComplianceServiceImpl
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** TapTapCompliance and the engine bridge, called as a game calls them. */
class TapTapComplianceTest : ComplianceTestBase() {

    @Test
    fun initRunsTaskAndRegistersService() {
        // Before init the checker reports not initialized, which shows the reset in startHost took
        // effect.
        assertFalse(TapSdkChecker.checkInitialize())
        init(options = TapTapComplianceOptions(showSwitchAccount = true, useAgeRange = false))
        assertTrue(TapSdkChecker.checkInitialize())
        assertTrue(ComplianceInitializeTask.initialized)
        assertTrue(TapComplianceInternal.showSwitchAccount)
        assertFalse(TapComplianceInternal.withUserAgeInfo)
        // The client id from TapTapSdkOptions reaches the compliance module through its init task.
        assertEquals("client-1", TapComplianceInternal.clientId)
        assertTrue(ServiceManager.getService(ComplianceService::class.java) is ComplianceServiceImpl)
    }

    @Test
    fun startupRealNamesThenUsesCachedAndLegacyTokens() {
        init()
        startupManual("u1", "张三", ADULT)
        awaitResult(LOGIN_SUCCESS)
        // The same user again: its cached token goes straight on, no dialog.
        results.clear()
        TapTapCompliance.startup(activity, "u1")
        awaitResult(LOGIN_SUCCESS)
        // Another user with a v1 token of the earlier SDK: upgraded, no dialog.
        results.clear()
        val v1 = server.issueLegacyToken("u2", "李四", ADULT2)
        // The legacy token is stored with a time key beside it. After the upgrade the token key is
        // gone and a current token is in place.
        prefs().edit().putString("v1_token_u2", v1).putLong("v1_token_time_u2", 1L).commit()
        TapTapCompliance.startup(activity, "u2")
        awaitResult(LOGIN_SUCCESS)
        assertTrue(TapTapCompliance.getCurrentAccessToken().isNotEmpty())
        assertFalse(prefs().contains("v1_token_u2"))
    }

    @Test
    fun heartbeatsThenCountdownThenRunOut() {
        server.heartbeatIntervalSeconds = 60
        server.minorDailySeconds = 100
        val serverNow = AtomicLong()
        // The server reads this manual clock, and each addAndGet goes with a pass of the same
        // length, so the server's time and the looper's time agree.
        server.clockMillis = { serverNow.get() }
        init()
        loginMinor("kid")
        assertEquals(100, TapTapCompliance.getRemainingTime())
        serverNow.addAndGet(60_000)
        pass(60) // heartbeat: 60 s played
        waitFor("heartbeat") { TapTapCompliance.getRemainingTime() != 100 }
        // The daily allowance is 100 s and one 60 s heartbeat was counted, so 100 − 60 = 40.
        assertEquals(40, TapTapCompliance.getRemainingTime())
        pass(10) // 40 s fit in one interval: per-second countdown
        // 40 s left fits within one 60 s interval, so the count runs locally per second: 40 − 10 =
        // 30.
        assertEquals(30, TapTapCompliance.getRemainingTime())
        serverNow.addAndGet(40_000)
        // The server clock now totals 60 + 40 = 100 s played, which equals minorDailySeconds. The
        // heartbeat at zero is therefore refused with DURATION_LIMIT and dialog 1003.
        pass(30) // at zero, one more heartbeat: the server says the time is up
        awaitResult(DURATION_LIMIT)
        val dialog = awaitDialog<HealthReminderDialog>()
        assertEquals(1003, dialog.limitType())
        assertEquals("您今日的游戏时长已用完，请合理安排游戏时间，注意休息。",
            dialog.view!!.findViewById<TextView>(R.id.tv_limit_tips)!!.text.toString())
    }

    /**
     * Appends either the result or the exception to the same list, so tests can wait on its size
     * and check each entry's type.
     */
    private fun <T> collect(into: MutableList<Any>) = object : TapTapCallback<T> {
        override fun onSuccess(result: T) {
            into += result as Any
        }

        override fun onFail(exception: TapTapException) {
            into += exception
        }
    }

    @Test
    fun paymentCheckRefusalShowsReason() {
        init()
        loginMinor("kid")
        val got = mutableListOf<Any>()
        // The 3000 check is allowed and shows no dialog. The 6000 check is refused, and dialog
        // 1005 shows the same description the callback received.
        TapTapCompliance.checkPaymentLimit(activity, 3000, collect(got))
        waitFor("allowed") { got.size == 1 }
        assertTrue((got[0] as CheckPaymentResult).status)
        assertNull(shown<HealthReminderDialog>())
        TapTapCompliance.checkPaymentLimit(activity, 6000, collect(got))
        waitFor("refused") { got.size == 2 }
        val refused = got[1] as CheckPaymentResult
        assertFalse(refused.status)
        val dialog = awaitDialog<HealthReminderDialog>()
        assertEquals(1005, dialog.limitType())
        assertEquals(refused.description, dialog.view!!.findViewById<TextView>(R.id.tv_limit_tips)!!.text.toString())
        assertTrue(refused.description.contains("单次"))
    }

    @Test
    fun submitPaymentCountsTowardsTheMonth() {
        init()
        loginMinor("kid")
        val got = mutableListOf<Any>()
        // The submitted 18000 is added to the server's month total. The next check's description
        // then carries the per-month wording.
        TapTapCompliance.submitPayment(18000, collect<JsonElement>(got))
        waitFor("submitted") { got.size == 1 }
        assertTrue(got[0] is JsonElement)
        assertEquals(18000, server.monthTotal("kid"))
        TapTapCompliance.checkPaymentLimit(activity, 3000, collect(got))
        waitFor("checked") { got.size == 2 }
        assertTrue((got[1] as CheckPaymentResult).description.contains("每月"))
    }

    @Test
    fun exitUnbindsAndSwitchAccountButton() {
        init(options = TapTapComplianceOptions(showSwitchAccount = true))
        startupManual("u1", "张三", ADULT)
        awaitResult(LOGIN_SUCCESS)
        TapTapCompliance.exit()
        // exit reports EXITED and clears the current token to an empty string.
        assertEquals(EXITED, results.last())
        assertEquals("", TapTapCompliance.getCurrentAccessToken())
        // Its cached token went too: real-name again.
        TapTapCompliance.startup(activity, "u1")
        awaitDialog<TapAuthorizationDialog>().click(R.id.iv_close)
        assertEquals(REAL_NAME_STOP, results.last())
        // A minor without time left: the exit dialog offers "switch account".
        server.minorDailySeconds = 0
        startupManual("kid", "小明", MINOR13)
        awaitResult(DURATION_LIMIT)
        // The switch-account button on the exit dialog is visible here because showSwitchAccount
        // was on at init, and clicking it reports SWITCH_ACCOUNT.
        awaitDialog<HealthReminderDialog>().click(R.id.tv_switch_account_button)
        assertEquals(SWITCH_ACCOUNT, results.last())
    }

    @Test
    fun valuesOfTheCurrentUserAndFallbacks() {
        // Before init there is no user, so the fallbacks are -1, an empty string and -1.
        assertEquals(-1, TapTapCompliance.getRemainingTime())
        assertEquals("", TapTapCompliance.getCurrentAccessToken())
        assertEquals(-1, TapTapCompliance.getAgeRange())
        init()
        startupManual("u17", "小红", MINOR17)
        awaitDialog<HealthReminderDialog>().click(R.id.tv_function_button)
        awaitResult(LOGIN_SUCCESS)
        // After login this minor has 3600 s left and age range 16, and the token is 36 characters
        // long.
        assertEquals(3600, TapTapCompliance.getRemainingTime())
        assertEquals(16, TapTapCompliance.getAgeRange())
        assertEquals(36, TapTapCompliance.getCurrentAccessToken().length)
    }

    @Test
    fun callbacksAndSwitchAccountSetting() {
        init(options = TapTapComplianceOptions(showSwitchAccount = true))
        val other = mutableListOf<Int>()
        val otherCallback = object : TapTapComplianceCallback {
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                other += code
            }
        }
        // otherCallback is registered only for the first exit, so it sees one EXITED. The callback
        // registered by init stays, so results sees two.
        TapTapCompliance.registerComplianceCallback(otherCallback)
        TapTapCompliance.exit()
        TapTapCompliance.unregisterComplianceCallback(otherCallback)
        TapTapCompliance.exit()
        assertEquals(listOf(EXITED), other)
        assertEquals(listOf(EXITED, EXITED), results)
        // Setting it to false after init overrides the option given at init, so the switch-account
        // button is GONE.
        TapTapCompliance.setShowSwitchAccount(false)
        server.minorDailySeconds = 0
        startupManual("kid", "小明", MINOR13)
        awaitResult(DURATION_LIMIT)
        val button = awaitDialog<HealthReminderDialog>().view!!.findViewById<View>(R.id.tv_switch_account_button)!!
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun engineBridgeAnswersInJson() {
        init()
        // The bridge answers through EngineBridgeCallback as JSON strings. Each one is parsed, and
        // the checks read the latest.
        val bridge = BridgeComplianceServiceImpl()
        val json = mutableListOf<JSONObject>()
        val engine = object : EngineBridgeCallback {
            override fun onResult(result: String) {
                json += JSONObject(result)
            }
        }
        bridge.registerComplianceCallback(engine)
        server.minorDailySeconds = 0
        bridge.startup(activity, "kid")
        awaitDialog<TapAuthorizationDialog>().click(R.id.tv_disagree_use_button)
        enterManual("小明", MINOR13)
        awaitResult(DURATION_LIMIT)
        assertEquals(DURATION_LIMIT, json.last().getInt("code"))
        // A result without extras carries no "extras" key at all.
        assertFalse(json.last().has("extras"))
        bridge.getUserAgeRange(engine)
        // The age range is 8 for the MINOR13 entry, and remaining time is 0 because
        // minorDailySeconds was set to 0.
        assertEquals(8, json.last().getInt("ageRange"))
        bridge.getUserRemainTime(engine)
        assertEquals(0, json.last().getInt("remainTime"))
        bridge.getCurrentAccessToken(engine)
        assertEquals(TapTapCompliance.getCurrentAccessToken(), json.last().getString("token"))
        bridge.checkPaymentLimit(activity, 100, engine)
        waitFor("check") { json.last().has("success") }
        // An allowed check comes back with success 0, status 1 and an empty title and description,
        // in exactly this field order.
        assertEquals("""{"success":0,"status":1,"title":"","description":""}""", json.last().toString())
        bridge.submitPayment(100, engine)
        // A successful submit answers with the single key "success".
        waitFor("submit") { json.last().length() == 1 }
        assertEquals(0, json.last().getInt("success"))
        bridge.exit()
        assertEquals(EXITED, json.last().getInt("code"))
        // After exit there is no user, so the server refuses the submit and the answer carries
        // success -1 and the refusal text.
        bridge.submitPayment(100, engine) // no user any more: the server refuses
        waitFor("refusal") { json.last().optInt("success") == -1 }
        assertEquals("认证已失效，请重新实名认证", json.last().getString("description"))
    }

    @Test
    fun trackerReportsThroughOpenlog() {
        init()
        startupManual("u1", "张三", ADULT)
        awaitResult(LOGIN_SUCCESS)
        TapTapCompliance.startup(activity, "u2")
        awaitDialog<TapAuthorizationDialog>().click(R.id.iv_close)
        server.minorDailySeconds = 0
        startupManual("kid", "小明", MINOR13)
        awaitResult(DURATION_LIMIT)
        val records = OpenLogServiceImpl.records
        // There is one "init", then one "start" for each startup: u1 ends in "success", u2's
        // closed dialog in "cancel", and the minor with no time left in "fail".
        assertEquals(listOf("init", "start", "success", "start", "cancel", "start", "fail"), records.map { it.action })
        assertTrue(records.all { it.project == "TapCompliance" && it.version == "4.10.2" })
        // The failing record's args JSON names the startup call and error code 1050.
        val fail = JSONObject(records.last().params.getValue("args"))
        assertEquals("startup", fail.getString("func_name"))
        assertEquals("1050", fail.getString("error_code"))
        // The first start and its success share a session id, which ties both records to the same
        // startup.
        assertEquals(JSONObject(records[1].params.getValue("args")).getString("session_id"),
            JSONObject(records[2].params.getValue("args")).getString("session_id"))
    }
}

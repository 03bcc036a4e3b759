/*
 * Shared fixture for the compliance tests. Before each test it resets the SDK's static flags and
 * cached values, starts a ComplianceServer, puts its address in a system property and builds a
 * plain activity. After each test it unregisters the callback, stops timing and stops the server.
 * The helpers drive the UI: waitFor polls the main looper under a real-time limit, awaitDialog
 * waits until a dialog has a view, and enterManual, startupManual and loginMinor script the manual
 * real-name path on top of each other.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.app.DialogFragment
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.taptap.sdk.common.services.OpenLogServiceImpl
import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.LOGIN_SUCCESS
import com.taptap.sdk.compliance.internal.ComplianceInitializeTask
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.compliance.server.ComplianceServer
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import java.time.Duration
import java.time.LocalDate
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host's part: the SDK initialized with the compliance options, an activity, the server stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class ComplianceTestBase {
    companion object {
        /**
         * ID card numbers used as manual-entry input; idCardRules shows that IdCardUtil accepts
         * ADULT and MINOR17.
         */
        const val ADULT = "110101199001011237"
        const val ADULT2 = "110101198505051115"
        const val MINOR13 = "110101201201014563"
        const val MINOR17 = "11010120080101321X"
        const val CHILD5 = "110101202001017895"
    }

    lateinit var server: ComplianceServer
    lateinit var activity: Activity
    /**
     * Every code the callback receives, in order of arrival. JUnit makes a new instance for each
     * test, so the list starts empty in each one.
     */
    val results = mutableListOf<Int>()
    val callback = object : TapTapComplianceCallback {
        override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
            results += code
        }
    }

    @Before
    fun startHost() {
        // These statics outlive a test in the same JVM, so they are reset here before any test
        // calls init.
        TapSdkChecker.initialized = false
        ComplianceInitializeTask.initialized = false
        TapComplianceSettings.realNameConfig = null
        UserModel.setCurrentUser(null)
        OpenLogServiceImpl.records.clear()
        // The server's day is fixed, so age and daily-limit answers do not depend on the day the
        // tests run.
        server = ComplianceServer().apply { today = LocalDate.of(2025, 6, 1) }
        // The value start returns becomes the tapsdk.compliance.server property. Tests that start
        // a new server set the property again to that server's value.
        System.setProperty("tapsdk.compliance.server", server.start())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopHost() {
        TapComplianceInternal.unregisterComplianceCallback(callback)
        TapComplianceInternal.switchAccount() // stops any timing
        server.stop()
    }

    fun init(region: RegionType = RegionType.CN, options: TapTapComplianceOptions = TapTapComplianceOptions()) {
        // The client id "client-1" is what initRunsTaskAndRegistersService expects to find in
        // TapComplianceInternal. The callback is registered only after init.
        TapTapSdk.init(activity, TapTapSdkOptions("client-1", region = region, moduleOptions = listOf(options)))
        TapTapCompliance.registerComplianceCallback(callback)
    }

    /**
     * Runs all main-looper work that is due now, without moving the fake clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the fake clock run [seconds] (main-looper work due in that time runs). */
    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun waitFor(what: String, condition: () -> Boolean) {
        // The 8000 ms limit is real time, not looper time. Each pass runs due looper work, checks
        // the condition, then sleeps 5 ms so answers from the server's threads can arrive. On
        // timeout, check throws IllegalStateException with the results so far.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; results=$results" }
            Thread.sleep(5)
        }
    }

    /**
     * Passes as soon as the code is anywhere in results, so a test that expects the same code
     * twice clears results in between.
     */
    fun awaitResult(code: Int) = waitFor("result $code") { code in results }

    inline fun <reified T : DialogFragment> shown(): T? =
        activity.fragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.isAdded && !it.isRemoving }

    inline fun <reified T : DialogFragment> awaitDialog(): T {
        // Waits for the view rather than the fragment alone, because click needs the dialog's
        // views to exist.
        waitFor(T::class.java.simpleName) { shown<T>()?.view != null }
        return shown<T>()!!
    }

    fun DialogFragment.click(id: Int) {
        view!!.findViewById<View>(id)!!.performClick()
        // Idling after the click runs the work the click posted before the test goes on.
        idle()
    }

    /**
     * The limit type the dialog was created with. The tests compare it with 1001 to 1005.
     */
    fun HealthReminderDialog.limitType() = arguments.getInt("key_limit_type")

    /**
     * The SDK's settings file, where the tests plant v1 tokens and later check that the SDK
     * removed them.
     */
    fun prefs() = activity.getSharedPreferences("tap_compliance_settings", Context.MODE_PRIVATE)

    /** Fills and submits the manual entry (the clock moves on so the debounced button takes the click). */
    fun enterManual(name: String, idCard: String) {
        val dialog = awaitDialog<RealNameVerifyDialog>()
        dialog.view!!.findViewById<EditText>(R.id.et_user_real_name)!!.setText(name)
        dialog.view!!.findViewById<EditText>(R.id.et_user_identification)!!.setText(idCard)
        pass(1)
        dialog.click(R.id.tv_function_button)
    }

    /** startup, then "disagree" to TapTap authorization and manual entry of [name] and [idCard]. */
    fun startupManual(userId: String, name: String, idCard: String) {
        TapTapCompliance.startup(activity, userId)
        awaitDialog<TapAuthorizationDialog>().click(R.id.tv_disagree_use_button)
        enterManual(name, idCard)
    }

    /** A minor real-named and in the game after the 1004 tip. */
    fun loginMinor(userId: String, idCard: String = MINOR13) {
        startupManual(userId, "小明", idCard)
        // check throws IllegalStateException unless the first tip shown is type 1004.
        val tip = awaitDialog<HealthReminderDialog>()
        check(tip.limitType() == 1004)
        tip.click(R.id.tv_function_button)
        awaitResult(LOGIN_SUCCESS)
    }
}

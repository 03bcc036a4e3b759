package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.TapTapComplianceCallback.Companion.LOGIN_SUCCESS
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.compliance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compliance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.ui.activity.TapTapLoginActivity
import com.taptap.sdk.login.launcher.CloudGameLauncherService
import com.taptap.sdk.login.runLauncher
import com.taptap.sdk.servicemanager.ServiceManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Startup's TapTap authorization: agree -> login service -> TapTapLoginActivity -> launcher stand-in -> server. */
class ComplianceTapTapTest : ComplianceTestBase() {
    private lateinit var launcher: CloudGameLauncherService

    @Before
    fun startLauncher() {
        // Each test keeps the launcher runLauncher returns, so it can change that launcher's
        // protocolVersion partway through.
        launcher = runLauncher()
    }

    /** Agrees in the authorization dialog and runs the login activity the SDK starts, as the system does. */
    private fun agree(userId: String) {
        TapTapCompliance.startup(activity, userId)
        awaitDialog<TapAuthorizationDialog>().click(R.id.tv_agree_use_button)
        // Robolectric does not open started activities by itself. nextStartedActivity takes the
        // intent the SDK fired, and the activity is built and set up from it.
        Robolectric.buildActivity(TapTapLoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    @Test
    fun agreeAuthorizesWithTheScopeOfTheOptions() {
        // With useAgeRange off, the token's scope set has to be exactly compliance_basic.
        init(options = TapTapComplianceOptions(useAgeRange = false))
        server.registerTapAccount("kid-1", "张三", ADULT)
        agree("u1")
        awaitResult(LOGIN_SUCCESS)
        val account = (ServiceManager.getService(LoginService::class.java) as LoginService).getCurrentTapAccount()
        // The account is held in LoginServiceImpl's companion, so whatever instance ServiceManager
        // returns reports the token the login stored.
        assertEquals(setOf("compliance_basic"), account!!.getSdkToken().scopes)
    }

    @Test
    fun underReviewIsRecheckedAndLauncherFailureOffersManualEntry() {
        init()
        server.registerTapAccount("kid-1", "张三", ADULT)
        server.putUnderReview(ADULT)
        agree("u1")
        val waiting = awaitDialog<HealthReminderDialog>()
        // 1002 is the limit type of the waiting tip for an entry under review. Clicking its
        // function button after approval runs the check again and ends in LOGIN_SUCCESS.
        assertEquals(1002, waiting.limitType())
        server.approveReview(ADULT)
        waiting.click(R.id.tv_function_button)
        awaitResult(LOGIN_SUCCESS)
        // A launcher speaking another protocol version: no token, the flow falls back to manual entry.
        TapTapCompliance.exit()
        launcher.protocolVersion = "2.0"
        agree("u2")
        awaitDialog<RealNameVerifyDialog>()
    }
}

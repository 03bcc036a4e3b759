/*
 * Drives the SDK's cloud-game login end to end under Robolectric. login() asks the LoginService
 * for a compliance-scoped token on behalf of a plain activity. It then builds the login activity
 * that this request started and drains the main looper. The launcher that runLauncher registers
 * answers the login's bind, and each test configures it beforehand to force success, a failure or
 * a pending login. Every outcome lands in results through one callback, so a test can check that
 * exactly one arrived and that the login activity finished.
 */
package com.taptap.sdk.login

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.exception.CloudGameException
import com.taptap.sdk.login.impl.ui.activity.TapTapLoginActivity
import com.taptap.sdk.servicemanager.ServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudGameLoginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds each callback outcome in arrival order: an AccessToken, a TapTapException or the
     * string "cancel". login() empties it, so one test can log in several times.
     */
    private val results = mutableListOf<Any>()

    @Before
    fun setUp() {
        TapTapSdk.init(app, TapTapSdkOptions(clientId = "client-1"))
    }

    /** Authorizes as the compliance code does and runs the login activity it starts. */
    private fun login(): TapTapLoginActivity {
        results.clear()
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val service = ServiceManager.getService(LoginService::class.java) as LoginService
        service.authorizeWithScopes(game, arrayOf("compliance"), object : TapTapCallback<AccessToken> {
            override fun onSuccess(result: AccessToken) { results += result }
            override fun onFail(exception: TapTapException) { results += exception }
            override fun onCancel() { results += "cancel" }
        }, AccessToken::class.java)
        // The authorize call only starts the login activity from the game. Robolectric records
        // that intent instead of launching it, so the test reads it here and builds the activity
        // from the same intent.
        val started = shadowOf(game).nextStartedActivity
        assertEquals(TapTapLoginActivity::class.java.name, started.component?.className)
        val activity = Robolectric.buildActivity(TapTapLoginActivity::class.java, started).setup().get()
        // Runs the tasks queued on the main looper, so whatever the activity's exchange with the
        // launcher produces is in results before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun assertFailedWith(cause: Class<out CloudGameException>, activity: TapTapLoginActivity) {
        // single() throws unless exactly one outcome was recorded, so a duplicate callback for one
        // login also fails the test.
        val failure = results.single() as TapTapException
        assertTrue(failure.cause.toString(), cause.isInstance(failure.cause))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cloudGameLoginGivesTheTokenWithTheScope() {
        runLauncher()
        val activity = login()
        val token = results.single() as AccessToken
        assertEquals("kid-1", token.kid)
        assertEquals("mac-1", token.macKey)
        assertEquals(setOf("compliance"), token.scopes)
        val service = ServiceManager.getService(LoginService::class.java) as LoginService
        // The granted token must also become the current account's SDK token, not only reach the
        // callback.
        assertEquals("kid-1", service.getCurrentTapAccount()?.getSdkToken()?.kid)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launcherFailuresFailTheCaller() {
        runLauncher().protocolVersion = "2.0"
        assertFailedWith(CloudGameException.UnsupportedVersion::class.java, login())

        runLauncher().failReceiptOf = "login"
        assertFailedWith(CloudGameException.ReceiptFailed::class.java, login())

        // With this setting the launcher never answers the login step, so nothing is reported
        // until the connection drops.
        runLauncher().goneOn = "login"
        var activity = login()
        assertTrue(results.isEmpty())
        // The most recently bound connection is the one this login made, and disconnecting it
        // plays the launcher going away.
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(LAUNCHER_NAME)
        assertFailedWith(CloudGameException.ServiceDisconnected::class.java, activity)
        // A later disconnect gives the caller no second result.
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(LAUNCHER_NAME)
        assertEquals(1, results.size)

        // Not in a cloud game: no launcher service to bind.
        shadowOf(app).declareActionUnbindable("com.cloud.taptap.gaming.daemon")
        activity = login()
        assertFailedWith(CloudGameException.InitializeFailed::class.java, activity)
    }

    @Test
    fun backCancels() {
        // Stopping the launcher at this earlier step leaves the flow unfinished, so back is what
        // ends it and "cancel" is the only result.
        runLauncher().goneOn = "middle_layer_init"
        val activity = login()
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(listOf<Any>("cancel"), results)
        assertTrue(activity.isFinishing)
    }
}

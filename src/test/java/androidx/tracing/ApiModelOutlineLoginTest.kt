/*
 * Checks that a login left waiting on a launcher that never answers registers its back handling on
 * the activity's own back dispatcher, and that invoking that handler finishes the activity. The
 * test opts the app into callback-based back handling and starts TapTapLoginActivity with a
 * request. It then reaches through reflection into the window dispatcher to call the registered
 * callback directly.
 */
package androidx.tracing

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.window.OnBackInvokedDispatcher
import android.window.WindowOnBackInvokedDispatcher
import com.taptap.sdk.login.impl.data.model.LoginRequest
import com.taptap.sdk.login.impl.ui.activity.TapTapLoginActivity
import com.taptap.sdk.login.runLauncher
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlineLoginTest {
    @Test
    fun loginBackCallbackIsOnTheActivityDispatcher() {
        val app = RuntimeEnvironment.getApplication()
        // This makes back presses go through OnBackInvokedDispatcher callbacks, so the activity's
        // handler has to be registered there to be found below.
        app.applicationInfo.setEnableOnBackInvokedCallback(true)
        // A launcher that never answers keeps the login waiting.
        runLauncher().goneOn = "middle_layer_init"
        val request = LoginRequest("client-1", null, Configuration.ORIENTATION_LANDSCAPE, listOf("compliance"))
        val intent = Intent(app, TapTapLoginActivity::class.java).putExtra(TapTapLoginActivity.EXTRA_REQUEST, request)
        val activity = Robolectric.buildActivity(TapTapLoginActivity::class.java, intent).setup().get()
        // Running the queued main-looper work lets the login reach its waiting state, so the check
        // shows it did not finish on its own.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        val dispatcher = ApiModelOutline.getOnBackInvokedDispatcher(activity)
        // assertSame shows the helper hands back the activity's dispatcher object itself.
        assertSame(activity.onBackInvokedDispatcher, dispatcher)
        // The window holds the login's own callback at the app priority; it cancels the login.
        val window = ReflectionHelpers.getField<WindowOnBackInvokedDispatcher>(dispatcher, "mActualDispatcher")
        // single() throws unless exactly one callback sits at the default priority, so this also
        // checks that no duplicate was registered.
        window.mOnBackInvokedCallbacks[OnBackInvokedDispatcher.PRIORITY_DEFAULT]!!.single().onBackInvoked()
        assertTrue(activity.isFinishing)
    }
}

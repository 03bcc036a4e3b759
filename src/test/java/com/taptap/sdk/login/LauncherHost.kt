package com.taptap.sdk.login

import android.content.ComponentName
import android.content.Intent
import com.taptap.sdk.login.launcher.CloudGameLauncherService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher's service, as the fragment's bind intent resolves to it. */
val LAUNCHER_NAME = ComponentName("com.cloud.taptap.gaming", CloudGameLauncherService::class.java.name)

/** A launcher signed in with kid-1, registered for the fragment's bind intent. */
fun runLauncher(): CloudGameLauncherService {
    val launcher = Robolectric.buildService(CloudGameLauncherService::class.java).create().get()
    launcher.kid = "kid-1"
    launcher.macKey = "mac-1"
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        Intent("com.cloud.taptap.gaming.daemon").setPackage("com.cloud.taptap.gaming"),
        LAUNCHER_NAME,
        launcher.onBind(null),
    )
    return launcher
}

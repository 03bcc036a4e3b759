/*
 * Each static method here does one constructor call, getter or field write from a newer platform
 * API, so the call sits in this class and not in its caller. Callers check the device's API level
 * first: TapTapLoginActivity does this under a TIRAMISU check. Nothing is cached; each call builds
 * or forwards at once.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.content.Context;
import android.net.Uri;
import android.os.LocaleList;
import android.security.keystore.KeyGenParameterSpec;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.window.OnBackInvokedDispatcher;

import com.taptap.sdk.login.impl.ui.activity.TapTapLoginActivity;

import dalvik.system.DelegateLastClassLoader;

import java.util.Locale;
import java.util.Map;

/**
 * Outlined calls to platform APIs that only exist on newer API levels.
 */
public final class ApiModelOutline {
    /**
     * The channelId ties each notification to a channel, such as one built by
     * newNotificationChannel.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static LocaleList newLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    /**
     * TapTapLoginActivity registers its cancel-on-back callback on the returned dispatcher.
     */
    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(TapTapLoginActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    /**
     * The returned loader looks up classes in dexPath before asking parent.
     */
    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void m() {}

    /**
     * Stores the caller's array reference itself and replaces any earlier value.
     */
    public static void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
        info.contentMimeTypes = contentMimeTypes;
    }

    public static void m$1() {}

    public static void m$2() {}

    public static void m$3() {}
}

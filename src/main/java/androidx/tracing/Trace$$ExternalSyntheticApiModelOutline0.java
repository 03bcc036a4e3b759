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
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Notification.Builder with a channel id exists only from API 26. Callers must check
     * Build.VERSION.SDK_INT before calling this or any other method here.
     */
    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static LocaleList m(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }

    public static KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * getOnBackInvokedDispatcher exists only from API 33.
     */
    public static OnBackInvokedDispatcher m(TapTapLoginActivity taptaplogin) {
        return taptaplogin.getOnBackInvokedDispatcher();
    }

    /**
     * DelegateLastClassLoader needs API 27. It searches its own path before the parent loader.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void m() {}

    /**
     * This writes the field directly. contentMimeTypes exists only from API 25.
     */
    public static void m(EditorInfo info, String[] contentMimeTypes) {
        info.contentMimeTypes = contentMimeTypes;
    }

    public static void m$1() {}

    public static void m$2() {}

    public static void m$3() {}
}

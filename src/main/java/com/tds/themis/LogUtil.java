package com.tds.themis;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class LogUtil {
  private static final String TAG = "Themis.java";
  private static boolean isDebug = false;

  /**
   * Until init sees FLAG_DEBUGGABLE in the application flags, log and err print nothing; nothing
   * turns logging back off.
   */
  public static void init(Context context) {
    ApplicationInfo info = context.getApplicationInfo();
    if (info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      isDebug = true;
    }
  }

  public static void log(String message) {
    if (isDebug) {
      Log.i(TAG, message);
    }
  }

  public static void err(String message) {
    if (isDebug) {
      Log.e(TAG, message);
    }
  }
}

/*
 * Holds six public static fields for a plugin's runtime process, package, PackageInfo and Context;
 * with no methods, callers set and read them directly.
 */
package com.tds.themis;

import android.content.Context;
import android.content.pm.PackageInfo;

public class SandboxRuntimeInfo {

  // 插件运行时所在的进程名
  public static String sandboxProcessName;

  // 插件运行时所在的包名
  public static String sandboxPackageName;

  // 插件运行时的 packageInfo
  public static PackageInfo sandboxPackageInfo;

  // 插件运行时的 Context
  public static Context sandboxContext;

  // 插件包名
  public static String pluginPackageName;

  // 插件进程名
  public static String pluginProcessName;
}

/*
 * Static facade that connects an Android app to a native crash and hang reporting library. Each
 * initAll variant resolves a Context, loads the native library matching the CPU ABI, and only then
 * sets THEMIS_INITED; the report, custom-field, background and oneid wrappers do nothing until
 * that flag is set. registerActivity counts started activities to track foreground state, passes
 * that state to the native side, and captures a THEMISID extra from launch intents. The static
 * callback methods forward to one registered ThemisCallBack, and initJava installs the singleton
 * as the default uncaught exception handler.
 */
package com.tds.themis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Themis implements Thread.UncaughtExceptionHandler
{
    /**
     * Eager singleton; it is the only instance, so it alone holds mRethrow and defaultHandler for
     * uncaught-exception handling.
     */
    private static final Themis instance = new Themis();
    public static final String TAG = "THEMIS";
    /**
     * Set by initAll; getCPUABI and IsMainNotResPonding dereference it, so they only give real
     * answers after initAll has run.
     */
    public static Context m_ctx = null;
    private static ThemisCallBack m_callBack = null;
    /**
     * Stays -1 and tod_data stays empty until setTOD stores a value pair.
     */
    private static int tod_state = -1;
    private static String tod_data = "";
    /**
     * Holds the first non-null THEMISID intent extra seen by the lifecycle callbacks; once set, it
     * is never replaced.
     */
    private static String THEMIS_ID = null;
    /**
     * Holds the lag from the most recent isMainThreadBlocked call that got past its early returns;
     * a negative value means the head message is overdue by that many milliseconds.
     */
    private static long anrMessageWhen = 0;
    public static String anrMessageString = "";

    //Lag of the first main-thread message beyond which the main thread counts as blocked while in the foreground
    private static final long FOREGROUND_THRESHOLD = -2000; //-2s

    //Lag of the first main-thread message beyond which the main thread counts as blocked while in the background
    private static final long BACKGROUND_THRESHOLD = -10000; //-10s
    
    //Whether the current application is in the foreground
    private static boolean isAppForeground = false;

    /**
     * Set only after library loading and native init finish without throwing, so a failed init
     * leaves every gated wrapper a no-op.
     */
    private static boolean THEMIS_INITED = false;
    private Themis () {}
    /**
     * Read only at the end of initAll, so setPermit must be called before init for the "permit"
     * custom field to be sent.
     */
    private static String permit = null;

    public static Themis getInstance()
    {
        return instance;
    }
    @SuppressLint("PrivateApi")
    public static Context getContext() {
        //一个应用程序只有一个ActivityThread，
        //而ActivityThread创建时会创建一个Application对象，
        // 通过ActivityThread的currentActivityThread()方法即可拿到Application对象
        Application application=null;
        // Reaches the Application through the framework's ActivityThread by reflection; any of the
        // listed reflection failures is printed and null is returned.
        try {
            // 获取ActivityThread的Class
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // 获取ActivityThread的currentActivityThread()这个静态方法（public static）
            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");

            // 执行
            Object activityThread = currentActivityThread.invoke(null, (Object[])null);

            Method getApplication = activityThreadClass.getMethod("getApplication");
            // 获取到这个方法，然后执行这个方法
            Object result = getApplication.invoke(activityThread, (Object[]) null);

            application = (Application) result;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return application;
    }

    public static void registerActivity(Application application){
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Incremented on every start and decremented on every stop; only the 0-to-1 and 1-to-0
            // transitions change the foreground state.
            private int activityStartCount =0;
            // Recorded at each stop. On rotation, the old activity stops with the flag true, so
            // the count reaching 0 does not mark background, and the new activity's start takes
            // the count back to 1 while the flag is still true, so foreground is not re-announced
            // either.
            private boolean changingConfigurations = false;
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both created and started check the intent, so the ID is captured at whichever of
                // these callbacks first sees the extra.
                if (activity != null && THEMIS_ID == null){
                    Intent intent = activity.getIntent();
                    String str = intent.getStringExtra("THEMISID");
                    if (str != null)
                    {
                        THEMIS_ID = str;
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStartCount++;
                if (activityStartCount == 1 && !changingConfigurations) {
                    isAppForeground = true;
                    // setAppBG is a no-op until THEMIS_INITED is set, so transitions before init
                    // reach only isAppForeground.
                    Themis.setAppBG(false);
                }
                if (activity != null && THEMIS_ID == null){
                    Intent intent = activity.getIntent();
                    String str = intent.getStringExtra("THEMISID");
                    if (str != null)
                    {
                        THEMIS_ID = str;
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Must be read before the count check below so a configuration-change stop is
                // recognised.
                changingConfigurations = activity.isChangingConfigurations();
                activityStartCount--;
                if (activityStartCount == 0 && !changingConfigurations) {
                    isAppForeground = false;
                    Themis.setAppBG(true);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     *
     * @param a a Format xxx.xxx.xxx
     * @param b b Format xxx.xxx.xxx
     * @return true = a > b, false = a =< b
     */
    public static boolean compareVersions(String a, String b) {
        // An empty string on either side gives false. A segment that is not an integer makes
        // Integer.parseInt throw NumberFormatException, which is not caught here.
        if (a.equals("") || b.equals("")){
            return false;
        }
        // The dot is escaped because split takes a regular expression.
        String[] tempA = a.split("\\.");
        String[] tempB = b.split("\\.");

        //If both versions have the same number of segments, compare them segment by segment.
        //The first differing segment decides the result
        if (tempA.length == tempB.length)
        {
            // For example 1.2.10 vs 1.2.9 returns true at the third segment; fully equal inputs
            // leave the loop and reach the final false.
            for (int i = 0; i < tempA.length; i++)
            {
                if (Integer.parseInt(tempA[i]) > Integer.parseInt(tempB[i]))
                {
                    return true;
                } else if (Integer.parseInt(tempA[i]) < Integer.parseInt(tempB[i]))
                {
                    return false;
                }
                else
                {
                    //如果相等，则继续比较下一位
                    Integer.parseInt(tempA[i]);
                    // The parsed values are discarded; this branch only lets the loop continue.
                    Integer.parseInt(tempB[i]);
                }
            }
        }
        else if (tempA.length > tempB.length)
        {
            //If A has more segments, compare up to the length of B; when that prefix is equal,
            //A is greater if any of its extra segments is not 0, otherwise they are considered equal.
            for (int i = 0; i < tempB.length; i++)
            {
                if (Integer.parseInt(tempA[i]) > Integer.parseInt(tempB[i]))
                {
                    return true;
                } else if (Integer.parseInt(tempA[i]) < Integer.parseInt(tempB[i]))
                {
                    return false;
                }
                else
                {
                    //如果相等，则继续比较下一位
                    if ((Integer.parseInt(tempA[i]) == Integer.parseInt(tempB[i])) && i == tempB.length - 1)
                    {
                        //The last common segment is still equal, so check the extra segments of A.
                        //如 1.2.13.12 vs 1.2.13
                        for (int j = i + 1; j < tempA.length; j++)
                        {
                            // Any nonzero extra segment makes A greater, however late it appears.
                            if (Integer.parseInt(tempA[j]) != 0)
                            {
                                return true;
                            }
                            else
                            {
                                if (j == tempA.length - 1)
                                {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            //If B has more segments and the common prefix is equal, A is not greater.
            for (int i = 0; i < tempA.length; i++)
            {
                if (Integer.parseInt(tempA[i]) > Integer.parseInt(tempB[i]))
                {
                    return true;
                } else if (Integer.parseInt(tempA[i]) < Integer.parseInt(tempB[i]))
                {
                    return false;
                }
                else
                {
                    //如果相等，则继续比较下一位
                    if ((Integer.parseInt(tempA[i]) == Integer.parseInt(tempB[i])) && (tempA.length != 1) && i == tempA.length - 1)
                    {
                        //如 1.2.13 vs 1.2.13.0
                        return false;
                    }
                }
            }
        }
        // Reached when every compared segment is equal.
        return false;
    }

    /**
     * Reads the primaryCpuAbi field of the app's ApplicationInfo by reflection; on any exception,
     * including a null m_ctx, it logs and returns an empty string.
     */
    public static final String getCPUABI() {
        String abi = "";

        try{
            Class<?> appInfoClazz = Class.forName("android.content.pm.ApplicationInfo");
            Field pcai = appInfoClazz.getDeclaredField("primaryCpuAbi");
            if(null != pcai) {
                pcai.setAccessible(true);
                abi = (String) pcai.get(Themis.m_ctx.getApplicationInfo());
            }
        } catch (Exception e) {
            Log.d(Themis.TAG, "getCPUABI failed");
            e.printStackTrace();
        }
        return abi;
    }
    public static final void setPermit(String loc) {
        permit = loc;
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void initAll()
    {
        try
        {
            // The sandbox path uses the sandbox's context and loads the library directly; the
            // other path resolves the Application reflectively and hands loading to ThemisLoader.
            if (SandboxRuntimeInfo.sandboxContext != null && SandboxRuntimeInfo.sandboxPackageInfo != null) {
                m_ctx = SandboxRuntimeInfo.sandboxContext;
                LogUtil.init(m_ctx);
                //Load the native library matching the ABI
                String abi = getCPUABI();
                // An ABI not listed here loads nothing. In the other initAll variants, the native
                // init call then throws UnsatisfiedLinkError, and THEMIS_INITED stays false.
                switch (abi) {
                    case "arm64-v8a":
                        System.loadLibrary("themis-v8");
                        break;
                    case "armeabi-v7a":
                        System.loadLibrary("themis-v7");
                        break;
                    case "x86":
                        System.loadLibrary("themis-x86");
                        break;
                    case "x86_64":
                        System.loadLibrary("themis-x64");
                        break;
                    default:
                        break;
                }
            }
            else {
                m_ctx = getContext();
                LogUtil.init(m_ctx);
                ThemisLoader.LoadThemis(m_ctx);
            }
            THEMIS_INITED = true;
            if (permit != null)
            {
                // This call must come after THEMIS_INITED is set, because addCustomField returns
                // early before init.
                addCustomField("permit", permit);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void initAll(String path, int enablePureMode, String lang)
    {
        try
        {
            m_ctx = getContext();
            LogUtil.init(m_ctx);
            Log.d("THEMIS", "start init Themis by Java");
            //Load the native library matching the ABI
            String abi = getCPUABI();
            switch (abi) {
                case "arm64-v8a":
                    System.loadLibrary("themis-v8");
                    break;
                case "armeabi-v7a":
                    System.loadLibrary("themis-v7");
                    break;
                case "x86":
                    System.loadLibrary("themis-x86");
                    break;
                case "x86_64":
                    System.loadLibrary("themis-x64");
                    break;
                default:
                    break;
            }
            // Runs only after the library load above, since InitThemis is a native method bound by
            // that library.
            InitThemis(path, enablePureMode, lang);
            THEMIS_INITED = true;
            if (permit != null)
            {
                addCustomField("permit", permit);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void initAll(String key)
    {
        try
        {
            m_ctx = getContext();
            LogUtil.init(m_ctx);
            Log.d("THEMIS", "start init Themis by Java");
            //Load the native library matching the ABI
            String abi = getCPUABI();
            switch (abi) {
                case "arm64-v8a":
                    System.loadLibrary("themis-v8");
                    break;
                case "armeabi-v7a":
                    System.loadLibrary("themis-v7");
                    break;
                case "x86":
                    System.loadLibrary("themis-x86");
                    break;
                case "x86_64":
                    System.loadLibrary("themis-x64");
                    break;
                default:
                    break;
            }

            // Native init by key; the same ordering applies as in the path-based variant.
            InitThemisByKey(key);

            THEMIS_INITED = true;
            if (permit != null)
            {
                addCustomField("permit", permit);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public static void setCallback(ThemisCallBack callBack)
    {
        m_callBack = callBack;
    }

    /**
     * Always returns 0 whatever the callback does; a missing callback or an exception thrown by it
     * is absorbed here.
     */
    public static int onHandleThemisState(int type, String obj)
    {
        int e_state = 0;
        try
        {
            if (m_callBack != null)
            {
                m_callBack.onHandleThemisState(type, obj);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return e_state;
    }

    /**
     * Returns null both when no callback is registered and when the callback throws.
     */
    public static String getExtraMessage()
    {
        try {
            if (m_callBack == null)
            {
                return null;
            }
            return m_callBack.getExtraMessage();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static String getExceptionMessage()
    {
        try {
            if (m_callBack == null)
            {
                return null;
            }
            return m_callBack.getExceptionMessage();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes params through unchanged; the null rules are the same as for getExtraMessage.
     */
    public static String getExtraMessageEx(String params)
    {
        try
        {
            if (m_callBack == null)
            {
                return null;
            }
            return m_callBack.getExtraMessageEx(params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public static int getTODState()
    {
        return tod_state;
    }
    
    public static String getTOD()
    {
        return tod_data;
    }

    /**
     * Replaces the state and data together, so the two getters always reflect the same call.
     */
    public static void setTOD(int state, String obj)
    {
        tod_state = state;
        tod_data = obj;
    }
    
    public static String getTHEMISID()
    {
        return THEMIS_ID;
    }
    
    public static boolean isApplicationForeground(){
        return isAppForeground;
    }

    /**
     * Reads the private head message of the main MessageQueue by reflection and measures how long
     * it is overdue. For example, a message due at uptime 5000, checked at 8000, gives a lag of
     * -3000: that counts as blocked in the foreground (below -2000) but not in the background
     * (needs below -10000).
     */
    public static boolean isMainThreadBlocked()
    {
        //Only supports Api Level 23 and above

        try {
            // Looper.getQueue is only available from API 23, so older devices always report false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                return false;
            }

            //读取mainthread's message, we only care the first procedure
            MessageQueue mQueue = Looper.getMainLooper().getQueue();
            Field field = mQueue.getClass().getDeclaredField("mMessages");
            field.setAccessible(true);
            Message mMessage = (Message) field.get(mQueue);

            //如果当前主线程没有消息，返回false 
            if (mMessage == null){
                Log.d(TAG, "mMessage is null");
                return false;
            }

            // Stored before the threshold test, so it describes the head message even when the
            // thread is not judged blocked.
            anrMessageString = mMessage.toString();

            long when = mMessage.getWhen();
            // A zero due time gives no meaningful lag, so the message is not treated as blocking.
            if (when == 0){
                return false;
            }

            anrMessageWhen = when - SystemClock.uptimeMillis();

            long threshold = Themis.isApplicationForeground()?FOREGROUND_THRESHOLD:BACKGROUND_THRESHOLD;

            if (anrMessageWhen < threshold){
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * Scans the system's processes in error state. It returns true only when this process's own
     * entry is NOT_RESPONDING and no not-responding process of another uid appears before that
     * entry in the list.
     */
    public static boolean  IsMainNotResPonding(){
        try {
            // The cast fails when m_ctx is not an Application, such as a sandbox context; the
            // Throwable catch turns that into false.
            final Application application = (Application)Themis.m_ctx;
            ActivityManager am = (ActivityManager) application.getSystemService (Application.ACTIVITY_SERVICE);
            List<ActivityManager.ProcessErrorStateInfo> procs = am.getProcessesInErrorState();

            // The list is null when no process is in an error state.
            if (procs == null)
            {
                return false;
            }
            for(ActivityManager.ProcessErrorStateInfo proc : procs)
            {

                if ((proc.uid != android.os.Process.myUid()) && (proc.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING))
                {
                    return false;
                }

                // Entries of other processes that did not stop the scan above are skipped.
                if( proc.pid != android.os.Process.myPid() )
                    continue;

                if( proc.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING )
                {
                    return true;
                }

            }

            return false;
        }catch(Throwable e){
            Log.d(TAG, "[IsMainNotResPonding] error : " + e.getMessage());
            return false;
        }
    }

    /**
     * Forwards with type id 2, no crash id and mode 0; the custom variants below pass type id 4.
     */
    public static void ReportException(String type, String message, String reason, boolean upImmediately)
    {
        if (!THEMIS_INITED)
        {
            return;
        }
        ReportExceptionEx(type, message, reason, 2, upImmediately, null, 0);
    }
    
    public static void ReportCustomException(String type, String message, String reason, boolean upImmediately)
    {
        if (!THEMIS_INITED)
        {
            return;
        }
        ReportExceptionEx(type, message, reason, 4, upImmediately, null, 0);
    }
    
    public static void ReportCustomExceptionEx(String type, String message, String reason, boolean upImmediately, String crashId, int mode)
    {
        if (!THEMIS_INITED)
        {
            return;
        }
        ReportExceptionEx(type, message, reason, 4, upImmediately, crashId, mode);
    }

    /**
     * Drops the call before init or when the key is null, sends a null value as an empty string,
     * and swallows any exception.
     */
    public static void addCustomField(String key, String value)
    {
        try
        {
            if (!THEMIS_INITED || key == null)
            {
                return;
            }
            if (value == null)
            {
                value = "";
            }
            addCustomFieldNative(key, value);
        } catch (Exception e){}
    }

    public static void setAppBG(boolean value)
    {
        if (!THEMIS_INITED)
        {
            return;
        }
        set_app_bg(value);
    }

    /**
     * Returns an empty string before init so callers never reach an unbound native method.
     */
    public static String GetOneidData()
    {
        if (!THEMIS_INITED)
        {
            return "";
        }
        return get_oneid_data();
    }

    public static void initJava(boolean rethrow){
        Themis.getInstance().initJavaHandler(rethrow);
    }

    private boolean mRethrow;
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    /**
     * Stores the current default handler before replacing it, so uncaughtException can restore
     * that handler and delegate to it.
     */
    public void initJavaHandler(boolean rethrow)
    {
        mRethrow = rethrow;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        try
        {
            Thread.setDefaultUncaughtExceptionHandler(this);
        } catch (Exception e)
        {
            Log.e("THEMIS", "Undertaker setDefaultUncaughtExceptionHandler failed\n");
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // The previous handler is restored before any reporting, so an exception thrown while
        // handling goes to that handler instead of re-entering this one.
        if (defaultHandler != null)
        {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
        try
        {
            handleException(t, e);
        } catch (Throwable nativeError)
        {
            // Without the native library there is no report, but the exception is still handed
            // on or the process still ends below.
        }
        // With rethrow set, the previous handler decides the process's fate; without a previous
        // handler, nothing further happens here. Otherwise the process kills itself, and
        // System.exit(10) follows.
        if (mRethrow)
        {
            if (defaultHandler != null)
                defaultHandler.uncaughtException(t, e);
        }
        else
        {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
    
    //Report game custom info
    public static native void setGamePlayerName(String name);
    public static native void setGameScene(int scene);
    public static native long get_proc_setGamePlayerName();
    public static native long get_proc_setGameScene();
    
    //Other
    public static native void addCustomFieldNative(String key, String value);
    public static native void ReportExceptionWithType(String type, String reason, String extra, int typeId, boolean upImmediately);
    public static native long get_proc_addCustomField();
    public static native void EventTracking(String key);
    public static native long get_proc_EventTracking();
    public static native void EnableDebugMode(boolean enabled);
    public static native long get_proc_EnableDebugMode();
    public static native void report_startup_plusin(String key, String value);
    public static native void set_engine(boolean unity, boolean egret);
    public static native String get_themis_heartbeat(int level, long timestamp);
    public static native long get_proc_ReportExceptionWithType();
    public static native void InitThemis(String path, int pureMode, String lang);
    public static native void InitThemisByKey(String key);
    public static native void ReportExceptionEx(String type, String message, String reason, int typeId, boolean upImmediately, String crashId, int mode);
    public static native long get_proc_ReportExceptionEx();
    
    public static native void TMInit(long sandbox_info);
    public static native void TMCR(String message, boolean is_native);
    public static native void SetNativeCallback(long threadid, long ptr);
    
    //Background state |oneid info
    public static native void set_app_bg(boolean flag);
    public static native void SetExceptionCallback(long address);
    public static native String get_oneid_data();
    public static native void SetUseExtendCallback(boolean bFlag);
    public static native void SetExtraCallbackEx(long address);
    public static native long get_proc_InputData();

    /**
     * Instance-level native report hook called from uncaughtException; it throws
     * UnsatisfiedLinkError if the library was never loaded.
     */
    public native void handleException(Thread t, Throwable e);
}

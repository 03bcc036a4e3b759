/*
 * Decides whether to append " -force-gles31" to an engine command line. ChooseEngine creates a
 * DeviceCollector, which probes the manufacturer, the Vulkan hardware version from system features
 * and the CPU architecture, and also briefly creates and tears down an EGL context. ChooseEngine
 * then reads a vulkan_remnant file under app_THEMIS, next to the app's files directory, and hands
 * it to parseVulkanRemnant. parseVulkanRemnant reads collectUtil, which is assigned only in
 * ChooseEngine, so ChooseEngine must run first.
 */
package com.tds.themis;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class PreEngineered {
    private static final String TAG = "[THEMIS]";

    private Context context;
    private DeviceCollector collectUtil;
    public PreEngineered(Context context) {
        this.context = context;
    }

    /**
     * Returns null if the file is missing or reading fails. Otherwise it puts the line separator
     * before every line, so a non-empty file's text starts with a separator and an empty file
     * gives "".
     */
    private String readFile(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(System.lineSeparator() + line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    /**
     * A null command line becomes just the flag, still with its leading space.
     */
    private String addCmdline(String cmdline) {
        if (cmdline != null) {
            cmdline += " -force-gles31";
        } else {
            cmdline = " -force-gles31";
        }
        return cmdline;
    }

    private String parseVulkanRemnant(String vulkanRemnant, String cmdline) {
        // These device checks override the file: x86, a manufacturer exactly equal to "HUAWEI" or
        // "HONOR" (case-sensitive), or no Vulkan version found all force GLES.
        if (collectUtil.isX86 || collectUtil.manufacturer.equals("HUAWEI") || collectUtil.manufacturer.equals("HONOR") || (collectUtil.vulkanVersion == 0))
            return addCmdline(cmdline);

        if (vulkanRemnant == null){
            return cmdline;
        }

        // The file is expected to hold two comma-separated booleans; fewer than two fields leaves
        // the command line unchanged.
        String[] data = vulkanRemnant.split(",");
        if (data.length < 2) {
            return cmdline;
        }

        // Trimming the first field strips the separator that readFile puts in front. The second
        // field is not trimmed, so " true" parses as false. For a file holding false,true: isvc is
        // false, isvs is true, and the flag is added.
        boolean isvc = Boolean.parseBoolean(data[0].trim());
        boolean isvs = Boolean.parseBoolean(data[1]);
        // Only first field false with second field true forces GLES; every other combination
        // passes the command line through.
        if(!isvc){
            if(isvs){
                return addCmdline(cmdline);
            }
        }
        return cmdline;
    }

    public String ChooseEngine(String cmdline) {
        if (this.context == null) {
            Log.d(TAG,"no  Context");
            return cmdline;
        }

        this.collectUtil = new DeviceCollector(this.context);
        if (!this.collectUtil.collectDeviceInfo()) {
            Log.d(TAG,"init failed");
            return cmdline;
        }

        // Cuts the files-dir path at the first "/file", e.g. /data/user/0/pkg/files gives
        // /data/user/0/pkg. If "/file" is absent, path[0] is the whole path.
        String[] path = context.getFilesDir().toString().split("/file",2);
        String vulkanFileName = path[0] + "/app_THEMIS/vulkan_remnant";
        String vulkan_remnant = readFile(vulkanFileName);
        cmdline = parseVulkanRemnant(vulkan_remnant, cmdline);
        return cmdline;
    }

    /**
     * Its public fields keep their defaults (not x86, Vulkan 0, empty manufacturer) until
     * collectDeviceInfo fills them.
     */
    public final class DeviceCollector {
        public final Context context;
        public String packageName = "";
        public boolean isX86 = false;
        public int vulkanVersion = 0;
        public String manufacturer = "";

        public final EGL10 egl = (EGL10) EGLContext.getEGL();

        public DeviceCollector(Context context) {
            this.context = context;
        }

        /**
         * Returns false only for a null context; every path that completes returns true, whatever
         * the EGL calls report.
         */
        public final boolean collectDeviceInfo() {
            if (context == null) {
                return false;
            }

            this.packageName = context.getPackageName();
            try {
                int versionCode = context.getPackageManager().getPackageInfo(this.packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String model = Build.MODEL;
            this.manufacturer = Build.MANUFACTURER;
            String osName = System.getProperty("os.name");
            String osVersion = System.getProperty("os.version");

            // get display
            int[] version = new int[2];
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, version);

            int[] configurationsNum = new int[1];
            // With a null array this call only reports how many configs exist; the second call
            // then fills an array of that size.
            egl.eglGetConfigs(display, null, 0, configurationsNum);

            EGLConfig[] configurations = new EGLConfig[configurationsNum[0]];

            egl.eglGetConfigs(display, configurations, configurationsNum[0], configurationsNum);

            // config attributes
            int[] attributes = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE
            };

            // final config
            EGLConfig config = null;
            EGLConfig[] configs = new EGLConfig[1];
            // Asks for one config with 8-bit RGBA, 16-bit depth, ES2 rendering and window support;
            // if none matches, configs[0] stays null and the context probe is skipped.
            egl.eglChooseConfig(display, attributes, configs, configs.length, configurationsNum);
            config = configs[0];
            if (config != null) {
                EGLSurface surface = egl.eglCreatePbufferSurface(display, config, null);
                int[] contextAttributes = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL10.EGL_NONE
                };
                EGLContext eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttributes);
                // The context must be current on this thread before glGetString can be called.
                egl.eglMakeCurrent(display, surface, surface, eglContext);
                GLES10.glGetString(GLES10.GL_RENDERER);
                // Unbinds the context first, then destroys the context and the surface, and
                // terminates the display last.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroyContext(display, eglContext);
                egl.eglDestroySurface(display, surface);
                egl.eglTerminate(display);
            }

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            android.content.pm.ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
            int glEsVersion = info.reqGlEsVersion;

            // vulkan version
            boolean findVulkanVer = false;
            PackageManager pm = context.getPackageManager();
            FeatureInfo[] features;
            // Stops at the first Vulkan hardware-version feature. Below API 24 the version is not
            // read, so vulkanVersion ends up 0 and GLES is forced.
            if (pm != null && (features = pm.getSystemAvailableFeatures()) != null) {
                for (FeatureInfo featureInfo : features) {
                    if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(featureInfo.name)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            vulkanVersion = featureInfo.version;
                            findVulkanVer = true;
                        }
                        break;
                    }
                }
            }

            // Resets to 0 when no version was found, so a repeated call does not keep an earlier
            // value.
            if (!findVulkanVer) {
                vulkanVersion = 0;
            }

            String cpuArch = System.getProperty("os.arch");
            // "x86" and "x86_64" start with "x", while "aarch64" and "armv7l" do not.
            if (cpuArch.startsWith("x")) {
                isX86 = true;
            }
            return true;
        }
    }
}

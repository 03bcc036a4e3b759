/*
 * Base for the Robolectric Themis tests. Before each test it points the app's ABI and native
 * library directory at the built library found on java.library.path. It also clears the host
 * callback, resets the static init flag so initAll can run again, and sends reports into a fresh
 * temporary folder.
 */
package com.tds.themis;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The host app's part: ABI, native dir, report dir; resets Themis' static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class ThemisHost {
  static final boolean ARM = System.getProperty("os.arch").contains("aarch64");
  static final String LIB = ARM ? "libthemis-v8.so" : "libthemis-x64.so";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUpHost() throws Exception {
    ApplicationInfo ai = app.getApplicationInfo();
    // The no-argument initAll takes the loader's library directory from these app info values.
    ai.primaryCpuAbi = ARM ? "arm64-v8a" : "x86_64";
    ai.nativeLibraryDir = nativeDir();
    Themis.setCallback(null);
    set("THEMIS_INITED", false);
    System.setProperty("themis.report.dir", tmp.getRoot().getPath()); // where initAll(key) reports
  }

  @After
  public void tearDownHost() {
    System.clearProperty("themis.report.dir");
  }

  static String nativeDir() {
    for (String d : System.getProperty("java.library.path").split(File.pathSeparator)) {
      if (new File(d, LIB).isFile()) return d;
    }
    // Setup fails outright when no directory on the path holds the library for this host's
    // architecture.
    throw new AssertionError(LIB + " not on java.library.path");
  }

  static void set(String field, Object value) throws Exception {
    Field f = Themis.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  static String read(File f) throws Exception {
    return Files.readString(f.toPath());
  }

  String log() throws Exception {
    return read(new File(tmp.getRoot(), "themis_reports.txt"));
  }
}

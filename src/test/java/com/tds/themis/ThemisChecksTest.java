/*
 * Checks Themis helpers: the graphics flag PreEngineered adds to an engine command line, when the
 * main thread counts as blocked, dotted version comparison, and the MD5 and CRC32 file helpers.
 * choose() sets up one engine decision at a time. It writes or deletes the remnant file in the
 * app's THEMIS directory and swaps os.arch, restoring the property afterwards.
 */
package com.tds.themis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.*;
import android.os.*;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.*;

public class ThemisChecksTest extends ThemisHost {
  private String choose(String arch, String remnant, String cmdline) throws Exception {
    File f = new File(app.getDir("THEMIS", 0), "vulkan_remnant");
    if (remnant == null) f.delete(); else Files.write(f.toPath(), remnant.getBytes());
    String saved = System.getProperty("os.arch");
    System.setProperty("os.arch", arch);
    try {
      return new PreEngineered(app).ChooseEngine(cmdline);
    } finally {
      System.setProperty("os.arch", saved);
    }
  }

  @Test
  public void chooseEngine() throws Exception {
    // No Vulkan hardware feature is declared yet, so the flag is appended after the command line
    // with a separating space.
    assertEquals("-x -force-gles31", choose("aarch64", "false,false", "-x")); // no Vulkan
    FeatureInfo vulkan = new FeatureInfo();
    vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
    vulkan.version = 0x401000;
    shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
    // Once Vulkan is declared, among these aarch64 cases only the "false,true" remnant still gets
    // the flag; a one-field remnant leaves the line unchanged.
    assertEquals("-x -force-gles31", choose("aarch64", "false,true", "-x"));
    assertEquals("-x", choose("aarch64", "false,false", "-x"));
    assertEquals("-x", choose("aarch64", "true,true", "-x"));
    assertEquals("-x", choose("aarch64", "false", "-x"));
    assertNull(choose("aarch64", null, null));
    // On x86_64 the flag is added even with no remnant, and the null command line counts as empty,
    // hence the leading space.
    assertEquals(" -force-gles31", choose("x86_64", null, null));
    // On this manufacturer the flag comes back despite Vulkan and a "false,false" remnant.
    ShadowBuild.setManufacturer("HONOR");
    assertEquals("-x -force-gles31", choose("aarch64", "false,false", "-x"));
    assertEquals("-x", new PreEngineered(null).ChooseEngine("-x"));
  }

  @Test
  public void mainThreadChecks() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(Themis.isMainThreadBlocked());
    // Advancing 30 s keeps the back-dated post times below positive.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
    Handler main = new Handler(Looper.getMainLooper());
    main.postAtTime(() -> {}, SystemClock.uptimeMillis() - 5000);
    set("isAppForeground", true);
    assertTrue(Themis.isMainThreadBlocked());
    set("isAppForeground", false);
    assertFalse(Themis.isMainThreadBlocked());
    // The queue is ordered by time, so this 11 s overdue message becomes the head and counts as
    // blocked even in the background.
    main.postAtTime(() -> {}, SystemClock.uptimeMillis() - 11000);
    assertTrue(Themis.isMainThreadBlocked());
    main.postAtFrontOfQueue(() -> {}); // when == 0
    // This message is now the head, so the overdue messages behind it are no longer looked at.
    assertFalse(Themis.isMainThreadBlocked());
    main.removeCallbacksAndMessages(null);
    Themis.m_ctx = null; // not an Application: caught, not responding is false
    assertFalse(Themis.IsMainNotResPonding());
    Themis.m_ctx = app; // Robolectric's ActivityManager lists no process in error
    assertFalse(Themis.IsMainNotResPonding());
  }

  @Test
  public void compareVersions() {
    // Returns true only when the first version is strictly higher. Parts compare as numbers, so
    // 1.10 beats 1.9, while a trailing .0 or an empty string never wins.
    assertTrue(Themis.compareVersions("1.10", "1.9"));
    assertTrue(Themis.compareVersions("1.2.13.1", "1.2.13"));
    assertTrue(Themis.compareVersions("1.5", "1"));
    assertFalse(Themis.compareVersions("1.2.13.0", "1.2.13"));
    assertFalse(Themis.compareVersions("1.2", "1.2.5"));
    assertFalse(Themis.compareVersions("", "1"));
    assertThrows(NumberFormatException.class, () -> Themis.compareVersions("1.a", "1.2"));
  }

  @Test
  public void md5Util() throws Exception {
    // Each byte becomes two lower-case, zero-padded hex digits; an empty array gives null rather
    // than "".
    assertEquals("0aff00", MD5Util.bytesToHexString(new byte[] {0x0a, (byte) 0xff, 0}));
    assertNull(MD5Util.bytesToHexString(new byte[0]));
    File abc = tmp.newFile();
    Files.write(abc.toPath(), "abc".getBytes());
    assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getFileMD5(abc));
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.getFileMD5(tmp.newFile()));
    // A missing file gives "" here and 0 for CRC32 instead of throwing.
    assertEquals("", MD5Util.getFileMD5(new File("/nonexistent")));
    assertEquals(0x352441c2L, MD5Util.getFileCrc32(abc.getPath()));
    assertEquals(0L, MD5Util.getFileCrc32("/nonexistent"));
  }
}

/*
 * Runs under plain JUnit rather than Robolectric and never calls initAll. It checks that the
 * handler installed by initJava(true) still passes one uncaught exception on to the previous
 * default handler exactly once.
 */
package com.tds.themis;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

/** Outside Robolectric, in a class loader where the native library is never loaded. */
public class ThemisWithoutNativeTest {
  @Test
  public void uncaughtExceptionIsHandedOnWithoutNativeLibrary() {
    Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> seen = new ArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
    try {
      Themis.initJava(true);
      Exception boom = new IllegalStateException("boom");
      Themis.getInstance().uncaughtException(Thread.currentThread(), boom);
      assertEquals(Arrays.asList(boom), seen);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(old);
    }
  }
}

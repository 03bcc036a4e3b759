/*
 * Tests Themis reporting through its static API with a recording host callback. The callback logs
 * each state change and returns fixed messages, and all of it throws once broken is set. That lets
 * tests check the report text under the temporary folder and how a failing host is handled. Cases
 * cover the provider's permit and foreground tracking, the report kinds and custom fields, reports
 * before and after init, and the uncaught-exception handler.
 */
package com.tds.themis;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import java.util.*;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ThemisTest extends ThemisHost {
  private final List<String> states = new ArrayList<>();
  private boolean broken;

  @Before
  public void setUp() {
    Themis.setCallback(new ThemisCallBack() {
      // The state is added before msg runs, so a throwing callback is still counted.
      public void onHandleThemisState(int td, String obj) { states.add(td + ":" + obj); msg(""); }
      public String getExceptionMessage() { return msg("exc"); }
      public String getExtraMessage() { return msg("extra"); }
      public String getExtraMessageEx(String p) { return msg("ex-" + p); }
    });
  }

  private String msg(String s) {
    if (broken) throw new IllegalStateException("host callback");
    return s;
  }

  private static ActivityController<Activity> start(String id) {
    return Robolectric.buildActivity(Activity.class, new Intent().putExtra("THEMISID", id)).setup();
  }

  @Test
  public void providerSetsPermitAndTracksActivities() throws Exception {
    set("THEMIS_ID", null);
    set("isAppForeground", false);
    // Attached as ActivityThread.installProvider does: with the Application, which onCreate casts
    // to (Robolectric.setupContentProvider passes the base ContextImpl).
    ProviderInfo info = new ProviderInfo();
    info.authority = "com.meltebex.winterwhisper.themisprovider";
    // attachInfo runs the provider's onCreate.
    new ThemisProvider().attachInfo(app, info);
    Themis.initAll("k");
    assertTrue(Themis.GetOneidData().matches(".*\"permit\":\"v1-[0-9a-f]{32}\".*"));
    ActivityController<Activity> first = start("tid-a"), second = start("tid-b");
    // The first activity's THEMISID is kept after the second one starts.
    assertTrue(Themis.GetOneidData().matches("\\{\"themisid\":\"tid-a\",.*\"bg\":false.*"));
    first.stop();
    // The app stays foreground while any started activity remains, and stopping the last one turns
    // bg true.
    assertTrue(Themis.isApplicationForeground());
    second.stop();
    assertFalse(Themis.isApplicationForeground());
    assertTrue(Themis.GetOneidData().contains("\"bg\":true"));
  }

  @Test
  public void initWithPathRecordsReportsFieldsAndCallbacks() throws Exception {
    Themis.setPermit("v1-p");
    Themis.initAll(tmp.getRoot().getPath(), 0, "en");
    Themis.addCustomField("lv", "3");
    // A repeated field keeps its last value, and a null value is written empty.
    Themis.addCustomField("lv", "4");
    Themis.addCustomField("e", null);
    Themis.setAppBG(true);
    Themis.ReportException("Lua", "m1", "r1", true);
    Themis.ReportCustomException("Cs", "m2", "r2", false);
    Themis.ReportCustomExceptionEx("Cs", "m3", "r3", false, "id-9", 2);
    // ReportException gives typeId=2, and true gives upImmediately=1. The fields follow the header
    // values, then the three callback messages, with extraEx receiving the report type.
    assertTrue(log().contains("lang=en\npureMode=0\ntype=Lua\nmessage=m1\nreason=r1\ntypeId=2\n"
        + "upImmediately=1\ncrashId=\nmode=0\nbg=1\nfield.permit=v1-p\nfield.lv=4\nfield.e=\n"
        + "extra=extra\nexception=exc\nextraEx=ex-Lua\n"));
    // ReportCustomException gives typeId=4; the Ex form fills in crashId and mode.
    assertTrue(log().contains("r2\ntypeId=4\nupImmediately=0") && log().contains("crashId=id-9\nmode=2"));
    assertEquals(Collections.nCopies(3, "1:" + tmp.getRoot() + "/themis_reports.txt"), states);
    assertTrue(Themis.GetOneidData().matches("\\{.*\"permit\":\"v1-p\",.*\"bg\":true,\"reports\":3}"));
  }

  @Test
  public void initByKeyAndLoaderInitReportToDefaultDir() throws Exception {
    // A report before any init is dropped: no file, no callback, and GetOneidData returns "".
    Themis.ReportCustomExceptionEx("T", "dropped before init", "r", true, "c", 1);
    assertEquals("", Themis.GetOneidData());
    assertEquals(0, tmp.getRoot().list().length + states.size());
    Themis.initAll("app-key");
    Themis.ReportException("T", "by key", "r", false);
    assertTrue(log().contains("message=by key") && Themis.GetOneidData().contains("\"key\":\"app-key\""));
    set("THEMIS_INITED", false);
    Themis.initAll();
    // The no-argument init takes its library location from the app info that ThemisHost set.
    assertEquals(nativeDir() + "/" + LIB, ThemisLoader.mNativeLibDir + "/" + ThemisLoader.mThemisName);
    broken = true; // a throwing host callback leaves the messages empty
    Themis.ReportException("T", "by loader", "r", false);
    assertTrue(log().contains("message=by loader"));
    assertTrue(log().endsWith("extra=\nexception=\nextraEx=\n=== end\n"));
    // Two states, one per report after init; the dropped early report adds none.
    assertEquals(2, states.size());
  }

  @Test
  public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
    Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler(), previous;
    List<Throwable> seen = new ArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler(previous = (t, e) -> seen.add(e));
    try {
      Themis.initAll("k");
      Themis.initJava(true);
      // initJava(true) installs the Themis instance. Handling one exception puts the previous
      // handler back and passes the exception on to it.
      assertSame(Themis.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
      Exception boom = new IllegalStateException("boom");
      Themis.getInstance().uncaughtException(Thread.currentThread(), boom);
      assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
      assertEquals(Arrays.asList(boom), seen);
      // The reason carries the stack trace, starting at this test method.
      assertTrue(log().contains("type=java.lang.IllegalStateException\nmessage=boom\n"
          + "reason=java.lang.IllegalStateException: boom\n\tat com.tds.themis.ThemisTest.uncaught"));
      assertTrue(log().contains("thread=" + Thread.currentThread().getName()));
      assertEquals(1, states.size());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(old);
    }
  }
}

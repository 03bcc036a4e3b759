package androidx.tracing;

import static androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0.m;
import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.content.Context;
import android.graphics.Region;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TraceOutlineTest {
  @Test
  public void platformHelpersBuildTheirObjects() {
    Context ctx = RuntimeEnvironment.getApplication();
    assertEquals("ch", m(ctx, "ch").build().getChannelId());
    NotificationChannel ch = m("id", "Name", 4);
    assertEquals("id|Name|4", ch.getId() + "|" + ch.getName() + "|" + ch.getImportance());
    Uri uri = Uri.parse("content://a/b");
    JobInfo.TriggerContentUri t = m(uri, 1);
    assertEquals(uri + "|1", t.getUri() + "|" + t.getFlags());
    assertEquals("en-US,fr-FR", m(new Locale[] {Locale.US, Locale.FRANCE}).toLanguageTags());
    KeyGenParameterSpec spec = m("alias", 4).build();
    assertEquals("alias|4", spec.getKeystoreAlias() + "|" + spec.getPurposes());
    assertEquals(1, m(Collections.singletonMap(new Region(0, 0, 9, 9), new View(ctx))).getRegionCount());
    ClassLoader parent = getClass().getClassLoader();
    assertSame(parent, m("", parent).getParent());
    EditorInfo info = new EditorInfo();
    m(info, new String[] {"image/png"});
    assertArrayEquals(new String[] {"image/png"}, info.contentMimeTypes);
  }
}

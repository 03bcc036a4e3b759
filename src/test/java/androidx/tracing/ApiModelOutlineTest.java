/*
 * Calls each static helper of ApiModelOutline once under Robolectric. It then reads back, from the
 * platform object each helper returns, the values that were passed in, which shows each object is
 * built from its arguments.
 */
package androidx.tracing;

import static androidx.tracing.ApiModelOutline.*;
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
public class ApiModelOutlineTest {
  @Test
  public void platformHelpersBuildTheirObjects() {
    Context ctx = RuntimeEnvironment.getApplication();
    assertEquals("ch", newNotificationBuilder(ctx, "ch").build().getChannelId());
    NotificationChannel ch = newNotificationChannel("id", "Name", 4);
    // Joining the fields with "|" checks id, name and importance in a single assertion, as the
    // lines below do for other objects.
    assertEquals("id|Name|4", ch.getId() + "|" + ch.getName() + "|" + ch.getImportance());
    Uri uri = Uri.parse("content://a/b");
    JobInfo.TriggerContentUri t = newTriggerContentUri(uri, 1);
    assertEquals(uri + "|1", t.getUri() + "|" + t.getFlags());
    // toLanguageTags keeps the order the locales were given and joins them with commas.
    assertEquals("en-US,fr-FR", newLocaleList(new Locale[] {Locale.US, Locale.FRANCE}).toLanguageTags());
    KeyGenParameterSpec spec = newKeyGenParameterSpecBuilder("alias", 4).build();
    assertEquals("alias|4", spec.getKeystoreAlias() + "|" + spec.getPurposes());
    // One region mapped to one view has to give a region count of 1.
    assertEquals(1, newTouchDelegateInfo(Collections.singletonMap(new Region(0, 0, 9, 9), new View(ctx))).getRegionCount());
    ClassLoader parent = getClass().getClassLoader();
    // The empty path string is used only to build the loader; the assertion looks only at the
    // parent it was given.
    assertSame(parent, newDelegateLastClassLoader("", parent).getParent());
    EditorInfo info = new EditorInfo();
    setContentMimeTypes(info, new String[] {"image/png"});
    assertArrayEquals(new String[] {"image/png"}, info.contentMimeTypes);
  }
}

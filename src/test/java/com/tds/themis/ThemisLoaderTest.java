/*
 * Tests ThemisLoader's update swap. stage() lays out a packaged library directory and an update
 * directory holding the built library and extra.dat as .tmp files, plus an inf listing each file's
 * CRC32 and name under a header CRC. StartLoad must accept only a fully consistent inf, rename the
 * staged files into place and load the library. Otherwise it must leave every file as it was, and
 * in both cases it must release its lock on the inf.
 */
package com.tds.themis;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.*;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.CRC32;
import org.junit.*;

public class ThemisLoaderTest extends ThemisHost {
  private byte[] built;

  @Before
  public void setUp() throws Exception {
    built = Files.readAllBytes(new File(nativeDir(), LIB).toPath());
    ThemisLoader.mThemisName = LIB;
  }

  /**
   * Computes the CRC32 of b from off to its end. The cast keeps the low 32 bits, so the value may
   * be negative, matching the signed ints written into the inf.
   */
  private static int crc(byte[] b, int off) {
    CRC32 c = new CRC32();
    c.update(b, off, b.length - off);
    return (int) c.getValue();
  }

  /** Stages the built library and extra.dat as .tmp files; returns their inf, cut to length. */
  private File stage(String dir, int length, int headerDelta, int recordDelta) throws Exception {
    File lib = tmp.newFolder(dir, "lib"), upd = tmp.newFolder(dir, "upd");
    byte[] packaged = "packaged build".getBytes();
    Files.write(new File(lib, LIB).toPath(), packaged);
    ThemisLoader.mNativeLibDir = lib.getPath();
    ThemisLoader.mUpdatePath = upd.getPath();
    byte[][] files = {built, "extra data".getBytes()};
    String[] names = {LIB, "extra.dat"};
    // Layout, little-endian: a 4-byte header CRC, then for each file a 4-byte CRC and a 256-byte
    // zero-padded name, so two files take 4 + 2 × 260 = 524 bytes.
    ByteBuffer inf = ByteBuffer.allocate(4 + 260 * 2).order(ByteOrder.LITTLE_ENDIAN);
    inf.position(4);
    for (int i = 0; i < 2; i++) {
      Files.write(new File(upd, names[i] + ".tmp").toPath(), files[i]);
      inf.putInt(crc(files[i], 0) + recordDelta).put(Arrays.copyOf(names[i].getBytes(), 256));
    }
    byte[] b = Arrays.copyOf(inf.array(), length);
    // The header CRC covers only the bytes kept after cutting. A length of 263 ends one byte
    // inside the first record (4 + 4 + 255).
    ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(crc(b, 4) + headerDelta);
    // The inf's name carries the packaged library's CRC as eight hex digits, tying the update to
    // that build.
    File f = new File(upd, String.format("update_%08x.inf", crc(packaged, 0)));
    Files.write(f.toPath(), b);
    return f;
  }

  /** StartLoad leaves the inf unlocked, whatever it returns. */
  private static void assertUnlocked(File inf) throws Exception {
    // Getting the lock shows nothing holds the inf any more; closing the channel releases it
    // again.
    try (FileChannel c = FileChannel.open(inf.toPath(), java.nio.file.StandardOpenOption.WRITE)) {
      assertNotNull(c.tryLock());
    }
  }

  @Test
  public void goodInfSwapsInUpdateAndLoadsIt() throws Exception {
    File inf = stage("good", 524, 0, 0);
    File upd = inf.getParentFile(), lib = new File(upd, LIB);
    Files.write(lib.toPath(), "old build".getBytes());
    assertTrue(ThemisLoader.StartLoad());
    assertArrayEquals(built, Files.readAllBytes(lib.toPath()));
    assertEquals("old build", read(new File(upd, LIB + ".bak")));
    // The .tmp files are renamed away and nothing else is left behind.
    assertEquals(Set.of("extra.dat", LIB, LIB + ".bak", inf.getName()), Set.of(upd.list()));
    assertEquals(0, inf.length());
    assertUnlocked(inf);
    assertTrue(read(new File("/proc/self/maps")).contains(lib.getPath()));
  }

  @Test
  public void rejectedInfLeavesFilesAsTheyWere() throws Exception {
    // Each case is {length, header delta, record delta}; naming the directory after the first two
    // values keeps the three cases apart.
    int[][] cases = {{524, 1, 0}, {524, 0, 1}, {263, 0, 0}}; // bad header CRC, bad file CRC, short
    for (int[] c : cases) {
      File inf = stage("case" + c[0] + c[1], c[0], c[1], c[2]);
      byte[] before = Files.readAllBytes(inf.toPath());
      assertFalse(ThemisLoader.StartLoad());
      assertArrayEquals(before, Files.readAllBytes(inf.toPath()));
      Set<String> left = Set.of(inf.getParentFile().list());
      assertEquals(Set.of("extra.dat.tmp", LIB + ".tmp", inf.getName()), left);
      assertUnlocked(inf);
    }
  }

  @Test
  public void isLoadedReusesMappedLibrary() {
    Themis.initAll(tmp.getRoot().getPath(), 0, "en");
    assertTrue(ThemisLoader.isLoaded());
    ThemisLoader.mThemisName = "libnot-mapped.so";
    assertFalse(ThemisLoader.isLoaded());
    ThemisLoader.mThemisName = "";
    assertFalse(ThemisLoader.isLoaded());
  }
}

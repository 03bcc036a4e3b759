/*
 * Computes an MD5 hex digest or a CRC32 checksum of a file by memory-mapping it read-only in
 * chunks of at most Integer.MAX_VALUE bytes and feeding the chunks in order to the checksum.
 * bytesToHexString turns the digest bytes into lowercase hex. Failures are printed, and the method
 * then returns its starting value: an empty string for MD5, 0 for CRC32.
 */
package com.tds.themis;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.zip.CRC32;

public class MD5Util {
  public static String bytesToHexString(byte[] src) {
    StringBuilder stringBuilder = new StringBuilder("");
    // Null or empty input gives null rather than an empty string.
    if (src == null || src.length <= 0) {
      return null;
    }
    for (int i = 0; i < src.length; i++) {
      // Masking turns a negative byte into 0..255, e.g. -1 becomes 255 and prints "ff" instead of
      // the sign-extended "ffffffff".
      int v = src[i] & 0xFF;
      String hv = Integer.toHexString(v);
      // Pads single digits, e.g. 10 gives "a" and is written "0a", so every byte takes exactly two
      // characters.
      if (hv.length() < 2) {
        stringBuilder.append(0);
      }
      stringBuilder.append(hv);
    }
    return stringBuilder.toString();
  }

  public static String getFileMD5(File file) {
    String ret = "";
    try (FileInputStream is = new FileInputStream(file)) {
      FileChannel channel = is.getChannel();
      long len = channel.size();
      // For a 5,000,000,000-byte file, count = ceil(5e9 / 2147483647) = 3; an empty file gives 0
      // chunks, so nothing is fed to the checksum.
      int count = (int)Math.ceil(len / (double)Integer.MAX_VALUE); // each mapped part must not exceed Integer.MAX_VALUE
      MappedByteBuffer[] byteBuffer = new MappedByteBuffer[count];
      long start = 0;
      long part = Integer.MAX_VALUE;
      for (int i = 0; i < count; i++) {
        long remainder = len - start;
        // Only the last chunk shrinks; in the 3-chunk example the parts are 2147483647, 2147483647
        // and 705032706 bytes.
        if (remainder < part) {
          part = remainder;
        }
        byteBuffer[i] = channel.map(FileChannel.MapMode.READ_ONLY, start, part);
        start += part;
      }

      MessageDigest md = MessageDigest.getInstance("MD5");
      // Updating with the chunks in file order gives the same digest as hashing the whole file at
      // once.
      for (int i = 0; i < count; i++) {
        md.update(byteBuffer[i]);
      }
      byte[] result = md.digest();
      ret = bytesToHexString(result);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  public static long getFileCrc32(String filePath) {
    File file = new File(filePath);
    // A missing file is logged through LogUtil and gives 0, which is also the result of a failed
    // read.
    if (!file.exists()) {
      LogUtil.log(String.format("file %s doesn't not exist.", file.getAbsolutePath()));
      return 0L;
    }
    long checksumValue = 0L;
    try (FileInputStream is = new FileInputStream(file)) {
      FileChannel channel = is.getChannel();
      long len = channel.size();
      int count = (int)Math.ceil(len / (double)Integer.MAX_VALUE); // each mapped part must not exceed Integer.MAX_VALUE
      MappedByteBuffer[] byteBuffer = new MappedByteBuffer[count];
      long start = 0;
      long part = Integer.MAX_VALUE;
      for (int i = 0; i < count; i++) {
        long remainder = len - start;
        if (remainder < part) {
          part = remainder;
        }
        byteBuffer[i] = channel.map(FileChannel.MapMode.READ_ONLY, start, part);
        start += part;
      }
      CRC32 checksum = new CRC32();
      for (int i = 0; i < count; i++) {
        // Each mapped chunk is copied into an array of its full remaining size before the CRC is
        // updated from it.
        byte[] buffer = new byte[byteBuffer[i].remaining()];
        byteBuffer[i].get(buffer);
        checksum.update(buffer);
      }

      // The CRC32 value is unsigned 32-bit, so it lies in 0..4294967295 inside the long.
      checksumValue = checksum.getValue();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return checksumValue;
  }
}

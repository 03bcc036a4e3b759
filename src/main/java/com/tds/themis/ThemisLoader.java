/*
 * Loads the platform-specific native library, preferring a copy in the app's private update
 * directory over the one packaged with the app. LoadThemis picks the library names from the CPU
 * ABI. LoadFromUpdate then fills the shared static paths, checks isLoaded (which scans the process
 * memory map for a copy already mapped) and, failing that, calls StartLoad. StartLoad reads a
 * checksummed inf file named after the packaged library's CRC, verifies the staged .tmp files,
 * backs up and replaces the current files, then loads from the update directory. Any false result
 * makes LoadThemis fall back to System.loadLibrary on the packaged copy. The static names must be
 * set first, since isLoaded and StartLoad return false while the name or paths they read are
 * empty.
 */
package com.tds.themis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

public class ThemisLoader {

    /**
     * Inf layout: a 4-byte little-endian CRC32 of everything after it, then records of
     * INF_STRUCT_LEN (260) bytes, each a 4-byte CRC of one file followed by a 256-byte padded
     * name, so record i starts at byte 4 + i*260.
     */
    public static int INF_NUM_MAX = 5, INF_NAME_LEN = 256;
    public static int INF_CRC_LEN = 4, INF_STRUCT_LEN = INF_NAME_LEN + INF_CRC_LEN;

    /**
     * Shared state written by LoadThemis and LoadFromUpdate and read by isLoaded and StartLoad; an
     * empty string means not yet set.
     */
    public static String mThemisShortName = "", mThemisName = "";
    public static String mUpdatePath = "", mNativeLibDir = "";

    private ThemisLoader() {
    }

    /**
     * Returns true only when a line of /proc/self/maps ends with mThemisName; the path on that
     * line is then passed to System.load before returning.
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static boolean isLoaded() {
        if (TextUtils.isEmpty(mThemisName)) {
            return false;
        }

        File file = new File("/proc/self/maps");
        if (!file.exists()) {
            LogUtil.log("proc maps File doesn't not exist.");
            return false;
        }

        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader buffReader = new BufferedReader(reader);
            String line;
            while ((line = buffReader.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }

                if (line.endsWith(mThemisName)) {
                    // The mapped file's path is taken as the text from the first '/' onward; a
                    // matching line with no '/' makes substring(-1) throw, which the catch turns
                    // into false.
                    int idx = line.indexOf('/');
                    String path = line.substring(idx);
                    is.close();
                    System.load(path);
                    return true;
                }
            }

            is.close();

        } catch (Exception e) {
            LogUtil.err(e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Returns true only when the library file exists in mUpdatePath and System.load succeeds. The
     * swap before that runs only when the inf for the packaged build exists and is at least 264
     * bytes; a missing inf returns false so the caller loads the packaged copy.
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static boolean StartLoad() {
        if (TextUtils.isEmpty(mNativeLibDir) || TextUtils.isEmpty(mUpdatePath)) {
            return false;
        }
        RandomAccessFile raf = null;
        try {

            String strLibPath = mNativeLibDir + "/" + mThemisName;
            LogUtil.log("package lib themis path=" + strLibPath);
            long srcCrc32 = MD5Util.getFileCrc32(strLibPath);
            // The inf is keyed to the packaged build: a packaged library with CRC 0x1a2b3c4d looks
            // for update_1a2b3c4d.inf, so an update staged for another build is not found.
            String strUpdatePath = String.format("%s/update_%08x.inf", mUpdatePath, srcCrc32);
            LogUtil.log("strUpdatePath = " + strUpdatePath);
            File fInf = new File(strUpdatePath);
            if (!fInf.exists()) {
                LogUtil.log("file " + strUpdatePath + " not exists");
                return false;
            }
            raf = new RandomAccessFile(fInf, "rw");
            FileChannel fc = raf.getChannel();
            // Exclusive lock on the inf so that two processes cannot swap the same files at once.
            // Closing the file in the finally block below releases it.
            fc.lock();


            int dwLen = (int) fc.size();

            // Anything shorter than the header plus one record (4 + 260 = 264 bytes), including
            // the empty file left after a finished swap, skips the swap and goes straight to
            // loading.
            if (dwLen >= INF_CRC_LEN + INF_STRUCT_LEN) {
                MappedByteBuffer mb = fc.map(FileChannel.MapMode.READ_ONLY, 0, dwLen);
                mb.order(ByteOrder.LITTLE_ENDIAN);
                int dwCrc = mb.getInt();
                byte[] szTmpData = new byte[dwLen - INF_CRC_LEN];
                mb.position(INF_CRC_LEN);
                mb.get(szTmpData, 0, dwLen - INF_CRC_LEN);
                CRC32 digester = new CRC32();
                digester.update(szTmpData);
                // The CRC32 long is cut to its low 32 bits so it compares as a signed int with the
                // stored value read from the first 4 bytes.
                int dwDataCrc = (int) digester.getValue();
                if (dwDataCrc != dwCrc) {
                    String strTmp = String.format("checksum failed, s = %08x, m = %08x", dwCrc, dwDataCrc);
                    LogUtil.err(strTmp);
                    return false;
                } else {
                    byte[] szName = new byte[INF_NAME_LEN];
                    // Trailing bytes that don't fill a whole record are covered by the file
                    // checksum but ignored here; for example, dwLen 600 gives (600 - 4) / 260 = 2
                    // records.
                    int nCount = (dwLen - INF_CRC_LEN) / INF_STRUCT_LEN;
                    int i;
                    // verify every staged ".tmp" file against the checksum stored in the inf
                    for (i = 0; i < nCount; i++) {
                        // The name of record i sits after the header CRC and the record's own CRC,
                        // for example record 1 at 260 + 4 + 4 = 268.
                        mb.position(i * INF_STRUCT_LEN + INF_CRC_LEN + INF_CRC_LEN);
                        mb.get(szName, 0, INF_NAME_LEN);
                        // new String uses the default charset; trim strips the NUL padding because
                        // it drops every char up to U+0020 from both ends.
                        String strName = new String(szName);
                        strName = strName.trim();
                        String strDestFile = mUpdatePath + "/" + strName + ".tmp";
                        int dwFileCrc = (int) MD5Util.getFileCrc32(strDestFile);
                        mb.position(i * INF_STRUCT_LEN + INF_CRC_LEN);
                        int dwInfCrc = mb.getInt();
                        if (dwFileCrc != dwInfCrc) {
                            String strTmp = String.format("inf themis checksum failed src_file=%08x, new_file=%08x", dwInfCrc, dwFileCrc);
                            LogUtil.err(strTmp);
                            break;
                        }
                    }
                    // Reached with i == nCount only if no record broke out of the check; a single
                    // mismatch leaves every file untouched and goes on to load whatever is already
                    // in the update directory.
                    if (i == nCount) {
                        // back up the current files
                        for (i = 0; i < nCount; i++) {
                            mb.position(i * INF_STRUCT_LEN + INF_CRC_LEN + INF_CRC_LEN);
                            mb.get(szName, 0, INF_NAME_LEN);
                            String strName = new String(szName);
                            strName = strName.trim();
                            String strSrcFile = mUpdatePath + "/" + strName;
                            String strBakFile = mUpdatePath + "/" + strName + ".bak";
                            File fSrc = new File(strSrcFile);
                            File fTmp = new File(strBakFile);
                            // A file that doesn't exist yet is new in this update and needs no
                            // backup.
                            if (fSrc.exists()) {
                                if (!fSrc.renameTo(fTmp)) {
                                    String strTmp = String.format("rename: %s failed", strSrcFile);
                                    LogUtil.err(strTmp);
                                    // put back the files already backed up before giving up
                                    for (int j = 0; j < i; j++) {
                                        mb.position(j * INF_STRUCT_LEN + INF_CRC_LEN + INF_CRC_LEN);
                                        mb.get(szName, 0, INF_NAME_LEN);
                                        String strBakName = new String(szName).trim();
                                        new File(mUpdatePath + "/" + strBakName + ".bak").renameTo(new File(mUpdatePath + "/" + strBakName));
                                    }
                                    break;
                                }
                            }
                        }
                        // i stops short of nCount only when a backup rename failed; then nothing
                        // is moved and the current files stay in use.
                        if (i == nCount) {
                            // move the staged files into place
                            for (i = 0; i < nCount; i++) {
                                mb.position(i * INF_STRUCT_LEN + INF_CRC_LEN + INF_CRC_LEN);
                                mb.get(szName, 0, INF_NAME_LEN);
                                String strName = new String(szName);
                                strName = strName.trim();
                                String strSrcFile = mUpdatePath + "/" + strName + ".tmp";
                                String strDestFile = mUpdatePath + "/" + strName;
                                File fSrc = new File(strSrcFile);
                                File fDest = new File(strDestFile);
                                // A failed rename stops the move and leaves earlier records
                                // already replaced, which the restore branch below undoes.
                                if (!fSrc.renameTo(fDest)) {
                                    String strTmp = String.format("rename: %s failed", strSrcFile);
                                    LogUtil.err(strTmp);
                                    break;
                                } else {
                                    LogUtil.log(String.format("start setExecutable file %s ", strDestFile));
                                    // Grants execute permission to the owner only; a failure is
                                    // just logged and the swap continues.
                                    if (!fDest.setExecutable(true, true)) {
                                        LogUtil.err(String.format("setExecutable file %s failed", strDestFile));
                                    }
                                }
                            }
                            if (i == nCount) {
                                // Truncating the inf to zero length marks the update as applied,
                                // so later starts skip the swap through the length check while
                                // still loading the updated files.
                                raf.seek(0);
                                raf.setLength(0);
                            } else {
                                // restore the backups
                                for (i = 0; i < nCount; i++) {
                                    mb.position(i * INF_STRUCT_LEN + INF_CRC_LEN + INF_CRC_LEN);
                                    mb.get(szName, 0, INF_NAME_LEN);
                                    String strName = new String(szName);
                                    strName = strName.trim();
                                    String strSrcFile = mUpdatePath + "/" + strName;
                                    String strBakFile = mUpdatePath + "/" + strName + ".bak";
                                    File fSrc = new File(strSrcFile);
                                    File fBak = new File(strBakFile);
                                    // A record that had no original file has no .bak, so its
                                    // rename fails and is logged while the loop carries on with
                                    // the rest.
                                    if (!fBak.renameTo(fSrc)) {
                                        String strTmp = String.format("renameTo file %s failed", strSrcFile);
                                        LogUtil.err(strTmp);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached after any outcome of the swap, including a checksum failure, so a library
            // already in the update directory is loaded even when this update was rejected; only
            // its absence returns false.
            String themisName = mUpdatePath + "/" + mThemisName;

            File fThemis = new File(themisName);
            if (!fThemis.exists()) {
                return false;
            }
            System.load(themisName);

            return true;
        } catch (Exception ex) {
            LogUtil.err(ex.getMessage());
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * With a null context, the paths from an earlier call are reused; otherwise they are reset
     * from the context before the already-loaded check.
     */
    public static boolean LoadFromUpdate(Context context) {
        if (context != null) {
            mNativeLibDir = context.getApplicationInfo().nativeLibraryDir;

            if (TextUtils.isEmpty(mNativeLibDir)) {
                LogUtil.err("mNativeLibDir is Empty");
                return false;
            }

            File dir = context.getDir("THEMIS", Context.MODE_PRIVATE);
            if (!dir.exists()) {
                LogUtil.log("not find themis dir");
                return false;
            }

            mUpdatePath = dir.getAbsolutePath();

        }

        //若之前已加载动态库则不重复加载
        if (isLoaded()) {
            LogUtil.log("themis is loaded");
            return true;
        }

        return StartLoad();
    }

    /**
     * An unrecognised ABI leaves the names as they were, which on the first call are empty, so the
     * method logs and returns without loading any library.
     */
    public static void LoadThemis(Context context) {
        String cpuAbi = Themis.getCPUABI();

        switch (cpuAbi) {
            case "x86": {
                mThemisShortName = "themis-x86";
                mThemisName = "libthemis-x86.so";
            }
            break;
            case "armeabi-v7a": {
                mThemisShortName = "themis-v7";
                mThemisName = "libthemis-v7.so";
            }
            break;
            case "x86_64": {
                mThemisShortName = "themis-x64";
                mThemisName = "libthemis-x64.so";
            }
            break;
            case "arm64-v8a": {
                mThemisShortName = "themis-v8";
                mThemisName = "libthemis-v8.so";
            }
            break;
        }

        if (TextUtils.isEmpty(mThemisName) || TextUtils.isEmpty(mThemisShortName)) {
            LogUtil.err("not find themis name");
            return;
        }

        boolean ret = LoadFromUpdate(context);
        if (!ret) {
            //直接加载包里的插件
            LogUtil.log("load from package");
            // loadLibrary maps the short name to lib<name>.so in the app's native library
            // directory, for example themis-v8 to libthemis-v8.so, the same file StartLoad
            // checksums.
            System.loadLibrary(mThemisShortName);
        } else {
            LogUtil.log("load from update success");
        }
    }

}

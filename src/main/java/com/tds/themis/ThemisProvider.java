/*
 * Runs at app startup as a content provider, whose onCreate Android invokes before the
 * Application's own onCreate, to register activity lifecycle tracking and hand Themis a
 * per-process permit string. The provider serves no data: its query, insert, getType, update and
 * delete calls return null or 0.
 */
package com.tds.themis;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ThemisProvider extends ContentProvider {


    @Override
    public boolean onCreate() {

        Context context = getContext();

        // 注册 app 的页面生命周期
        Application application = (Application) context;
        Themis.registerActivity(application);

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permit = "";

        try {

            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            // The permit input joins the install time and the process id; for example,
            // firstInstallTime 5000 and pid 1234 give "5000-1234", so the permit differs for each
            // new process of the same install.
            String permitData = permit + info.firstInstallTime + "-" + android.os.Process.myPid();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] result = messageDigest.digest(permitData.getBytes());
            // The 16-byte MD5 digest is hex-encoded and prefixed with "v1-".
            permit = "v1-" + MD5Util.bytesToHexString(result);

            Themis.setPermit(permit);

            Log.d("THEMIS", "permit done!");

        } catch (PackageManager.NameNotFoundException e) {
            // Returning false reports a failed start without setting a permit; the activity
            // registration above has already happened.
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on the Java platform, so this path is
            // treated as unrecoverable.
            throw new RuntimeException(e);
        }

        return true;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}

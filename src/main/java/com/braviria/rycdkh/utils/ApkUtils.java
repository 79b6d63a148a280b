/*
 * Self-update helpers, meant to be used in order: inspectAPK checks the install right, downloadAPK
 * fetches the file on a worker thread and reports through a Handler, and installAPK opens the
 * system installer. Every download overwrites the same file from getApkFile, and installAPK reads
 * that file.
 */
package com.braviria.rycdkh.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.braviria.rycdkh.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Self-update: the new APK is downloaded to one fixed file and handed to the system installer.
 */
public class ApkUtils {

    private static File getApkFile() {
        Context context = App.getContext();
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable and
        // getExternalFilesDir returns null.
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, "update.apk");
    }

    /**
     * true: the caller must not download now. On Android 8+ without the "install unknown apps"
     * right, opens that setting for this app instead.
     */
    public static boolean inspectAPK(Activity activity) {
        // Before Android 8 no such right exists, so this returns false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            ToastUtil.showMsg("请允许安装未知来源应用后重试");
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    /** Downloads in a background thread; posts what=1 (obj = progress 0..100) and what=2 when done. */
    public static void downloadAPK(final Handler handler, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // A non-200 status becomes an IOException, so it ends in the same failure
                    // toast as a network error.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
                    // -1 when the server sends no length; progress then stays 0 until the final
                    // 100 below.
                    long total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(getApkFile());
                    int last = -1;
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            // Example: 4096 of 8192 bytes gives 50. Messages are sent only when
                            // the percentage changes, so there are at most about 101 of them.
                            int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            if (progress != last) {
                                last = progress;
                                handler.obtainMessage(1, progress).sendToTarget();
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // Makes sure 100 arrives before what=2 even when the length was unknown or the
                    // division never reached it.
                    if (last != 100) handler.obtainMessage(1, 100).sendToTarget();
                    handler.sendEmptyMessage(2);
                } catch (IOException e) {
                    // On failure no what=2 is sent; the toast runs on the handler's thread rather
                    // than on this worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showMsg("下载失败");
                        }
                    });
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /** Opens the system installer on the downloaded file. */
    public static void installAPK(Activity activity) {
        File file = getApkFile();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}

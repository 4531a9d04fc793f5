package com.melranix.vpn;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Busca, descarga e instala las actualizaciones. El servidor de la cuenta publica
 * http://<host>/update.json: {"version_code": 2, "version_name": "1.1", "url": "..."}
 */
public final class Updater {

    static final String APK_TYPE = "application/vnd.android.package-archive";

    private Updater() {}

    /** The update manifest from the account's server, or null on any failure. Blocks. */
    public static JSONObject latest(Config config) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(
                    "http://" + config.host + "/update.json").openConnection();
            // Bounded, so a silent server can't keep the check busy forever.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The installed versionCode, from the manifest. */
    @SuppressWarnings("deprecation") // getLongVersionCode needs API 28; ours fits an int
    public static int currentVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether the default network is Wi-Fi. */
    public static boolean onWifi(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** Whether the user lets this app install APKs; before API 26 there is no such setting. */
    public static boolean canInstall(Context context) {
        return Build.VERSION.SDK_INT < 26
                || context.getPackageManager().canRequestPackageInstalls();
    }

    /** Opens the system setting that lets this app install APKs. */
    public static void askPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < 26) return;
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /** Queues the APK download. Returns its id, or -1 when it can't be queued. */
    public static long enqueue(Context context, String url, String version) {
        try {
            DownloadManager dm = context.getSystemService(DownloadManager.class);
            String name = "melranix-vpn-" + version + ".apk";
            // The app's own external directory needs no storage permission. The Request
            // constructor refuses URLs that are not http or https.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(name)
                    .setMimeType(APK_TYPE)
                    .setDestinationInExternalFilesDir(
                            context, Environment.DIRECTORY_DOWNLOADS, name);
            return dm.enqueue(request);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Opens the finished download in the installer. False when it has no file. */
    public static boolean install(Context context, long id) {
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        // Null until the download has succeeded.
        Uri uri = dm == null ? null : dm.getUriForDownloadedFile(id);
        if (uri == null) return false;
        // A content URI with a read grant: file URIs are refused from API 24.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

/*
 * Tests the update flow through MainActivity under Robolectric. A local HttpServer answers
 * /update.json with the current value of the mutable manifest field and counts requests. The saved
 * account's host is that server's address with its port, so the app's checks reach it. open()
 * builds the activity, whose automatic check runs on a thread named "update"; settle() joins that
 * thread, then runs what it posted to the main thread. The tests then read dialogs, toasts and
 * started intents, and drive DownloadManager through its shadow.
 */
package com.melranix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private static final String NEWER =
            "{\"version_code\": 2, \"version_name\": \"2.0\", \"url\": \"http://127.0.0.1/a.apk\"}";

    private HttpServer server;
    /**
     * Written by the test thread and read by the HTTP server's threads.
     */
    private volatile String manifest = NEWER;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.json", exchange -> {
            requests.incrementAndGet();
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The account's server is this one.
        Config account = new Config();
        account.mode = Config.MODE_CUSTOM;
        // The host string carries the HTTP server's port after a colon.
        account.host = "127.0.0.1:" + server.getAddress().getPort();
        account.port = 22;
        account.user = "u";
        account.password = "p";
        account.save(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Two tests set this static flag, so it is reset here.
        TunnelService.running = false;
        if (server != null) server.stop(0);
    }

    /** Opens the screen and waits for the automatic check it starts. */
    private static MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Drops the notification permission request, so only the updater's intents remain.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** Waits for the check's thread, then runs what it handed to the main thread. */
    private static void settle() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 15 seconds for a running check. If no thread has that name, nothing is
            // joined.
            if (t.getName().equals("update")) t.join(15000);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void checkByHand(MainActivity activity) throws Exception {
        activity.findViewById(R.id.settings).performClick();
        // The settings dialog's update entry starts a manual check.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_update).performClick();
        settle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void click(Button button) {
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void complete(MainActivity activity, long id) {
        // Imitates DownloadManager announcing that the download with this id finished.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void manualCheckReportsLatestNewerAndFailure() throws Exception {
        // Replaces every "2": version_code becomes 1, version_name "1.0", and "127" in the URL
        // becomes "117". The URL is not used in this test.
        manifest = NEWER.replace("2", "1");
        MainActivity activity = open();
        // The automatic check found nothing newer, so no prompt was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        checkByHand(activity);
        assertEquals(activity.getString(R.string.update_latest, "1"),
                ShadowToast.getTextOfLatestToast());

        manifest = NEWER;
        checkByHand(activity);
        assertEquals(activity.getString(R.string.update_message, "2.0"),
                message(ShadowAlertDialog.getLatestAlertDialog()));

        // With the server gone, the manual check must report failure.
        server.stop(0);
        server = null;
        checkByHand(activity);
        assertEquals(activity.getString(R.string.update_check_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterSilencesTheAutomaticPromptForThatVersion() throws Exception {
        open();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is "later" for version 2.0.
        click(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));

        open();
        // The second open still fetched the manifest, but no new dialog appeared: the latest one
        // is still the first prompt.
        assertEquals(2, requests.get());
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadNeedsNoTunnelWifiAndPermission() throws Exception {
        MainActivity activity = open();
        Button download =
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);

        // With the tunnel reported up, the download is refused with a dialog.
        TunnelService.running = true;
        click(download);
        assertEquals(activity.getString(R.string.update_vpn),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        TunnelService.running = false;

        // The default network is cellular.
        click(download);
        assertEquals(activity.getString(R.string.update_wifi), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // On Wi-Fi, but without install permission, the updater shows a toast and opens the
        // unknown-sources setting for this package.
        click(download);
        assertEquals(activity.getString(R.string.update_allow), ShadowToast.getTextOfLatestToast());
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:com.melranix.vpn", setting.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        // The shadow's first id is 0, which a real DownloadManager never gives.
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other")));
        click(download);
        assertEquals(activity.getString(R.string.update_started),
                ShadowToast.getTextOfLatestToast());
        // The updater saves its download id under "update_download" in "cfg". -1 means none was
        // saved.
        long id = activity.getSharedPreferences("cfg", 0).getLong("update_download", -1);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("http://127.0.0.1/a.apk", shadowOf(request).getUri().toString());
        // The request must carry the manifest's URL, the APK type and the version name.
        assertEquals(Updater.APK_TYPE, shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getTitle().toString().contains("2.0"));
    }

    @Test
    public void completionInstallsOnlyOurFinishedDownload() throws Exception {
        MainActivity activity = open();
        // The download provider is another app: only an exported receiver hears it.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        && (w.flags & Context.RECEIVER_EXPORTED) != 0));
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        // Takes id 0 so the updater's download gets a nonzero id.
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/zero")));
        long ours = Updater.enqueue(activity, "http://127.0.0.1/a.apk", "2.0");
        long other = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other")));
        // Marks ours as the download the updater waits for.
        activity.getSharedPreferences("cfg", 0).edit().putLong("update_download", ours).commit();
        shadowOf(shadowOf(dm).getRequest(other)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Not finished yet: no file to install.
        complete(activity, ours);
        assertEquals(activity.getString(R.string.update_failed),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(shadowOf(dm).getRequest(ours)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Another download finishing, even successfully, starts no install.
        complete(activity, other);
        assertNull(shadowOf(activity).getNextStartedActivity());

        complete(activity, ours);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Updater.APK_TYPE, install.getType());
        assertNotNull(install.getData());
        // The installer needs read access to the downloaded file's URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}

package com.melranix.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import tun2socks.Tun2Socks;

/**
 * The VPN: the SSH tunnel, a SOCKS5 server on loopback in front of it, and the VPN interface
 * whose packets tun2socks turns into connections to that server. It also runs the shared proxy
 * and the pause on Wi-Fi, and reports each status change to the screen and to files/tunnel.log.
 */
public class TunnelService extends VpnService {

    static final String START = "com.melranix.vpn.START";
    static final String STOP = "com.melranix.vpn.STOP";
    static final String RELOAD = "com.melranix.vpn.RELOAD";
    static final String STATUS = "com.melranix.vpn.STATUS";
    static final int SOCKS_PORT = 10808;

    private static final String PAUSED = "En pausa (Wi-Fi)";
    private static final String CHANNEL = "tunnel";
    private static final int NOTIFICATION = 1;

    public static volatile boolean running;
    public static volatile String lastStatus;
    private static final AtomicLong up = new AtomicLong();
    private static final AtomicLong down = new AtomicLong();

    // Connecting, tearing down and applying settings run here one at a time, off the main
    // thread. It is shared by every instance, so a new one waits for the last one's teardown.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tunnel");
        t.setDaemon(true);
        return t;
    });

    // True from START until STOP or a failure: the tunnel is wanted, even while paused.
    private volatile boolean wanted;
    private SshTunnel tunnel;
    private SocksServer socks;
    private ParcelFileDescriptor tun;
    private ShareProxy share;
    private String shared; // port and password the running ShareProxy was started with
    private ConnectivityManager.NetworkCallback network;

    public static void addUp(long n) { up.addAndGet(n); }

    public static void addDown(long n) { down.addAndGet(n); }

    public static long upBytes() { return up.get(); }

    public static long downBytes() { return down.get(); }

    public static void clearLog(Context context) {
        synchronized (TunnelService.class) {
            new File(context.getFilesDir(), "tunnel.log").delete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (START.equals(action)) {
            startForeground(NOTIFICATION, notification("Conectando…"));
            wanted = true;
            watchNetwork();
            WORKER.execute(() -> {
                if (!wanted) return;
                // Said even when the tunnel then stays paused: the screen shows it on START.
                status(false, "Conectando…");
                apply();
            });
        } else if (STOP.equals(action)) {
            stop();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else if (!wanted) {
            // A RELOAD while no tunnel is wanted: the settings apply at the next START.
            stopSelf(startId);
        } else {
            WORKER.execute(this::apply);
        }
        // Not restarted by the system: the tunnel comes up only when the user asks for it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (network != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
            network = null;
        }
        // Destroyed without a STOP, e.g. when the VPN permission is revoked.
        if (wanted) stop();
        super.onDestroy();
    }

    private void stop() {
        synchronized (this) {
            wanted = false;
        }
        WORKER.execute(() -> {
            teardown();
            status(false, "Desconectado");
        });
    }

    /** Follows the default network, so the pause on Wi-Fi starts and ends by itself. */
    private void watchNetwork() {
        if (network != null) return;
        network = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network n, NetworkCapabilities caps) {
                WORKER.execute(TunnelService.this::apply);
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
    }

    /** Brings the tunnel to what the settings ask for: paused on Wi-Fi, or up with sharing. */
    private void apply() {
        if (!wanted) return;
        if (Config.pauseOnWifi(this) && Updater.onWifi(this)) {
            teardown();
            status(false, PAUSED);
        } else if (tunnel == null) {
            connect();
        } else {
            share();
        }
    }

    private void connect() {
        status(false, "Conectando…");
        up.set(0);
        down.set(0);
        try {
            Config config = Config.load(this);
            tunnel = new SshTunnel(config, this);
            tunnel.connect();
            socks = new SocksServer(tunnel, SOCKS_PORT);
            socks.start();
            Builder builder = new Builder()
                    .setSession(getString(R.string.app_name))
                    .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            // Android refuses a loopback DNS server, and an empty name resolves to one. Such a
            // server is on the VPN server's side, where SocksServer sends every DNS query anyway.
            InetAddress dns = InetAddress.getByName(config.dns);
            if (!dns.isLoopbackAddress()) builder.addDnsServer(dns);
            tun = builder.establish();
            // null when the app is no longer the prepared VPN.
            if (tun == null) throw new IllegalStateException("sin permiso de VPN");
            Tun2Socks.start(tun, SOCKS_PORT);
        } catch (Exception e) {
            teardown();
            // After a STOP during the attempt, the STOP's own status follows.
            if (!wanted) return;
            synchronized (this) {
                wanted = false;
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            status(false, "Error: " + reason);
            return;
        }
        if (!wanted) return; // a STOP came meanwhile; its teardown follows
        share();
        status(true, "Conectado");
    }

    /** Starts, restarts or stops ShareProxy to match the sharing settings. */
    private void share() {
        int port = Config.sharePort(this);
        String password = Config.sharePassword(this);
        String key = Config.shareEnabled(this) ? port + " " + password : null;
        if (Objects.equals(key, shared)) return;
        if (share != null) share.stop();
        share = null;
        shared = null;
        if (key == null) return;
        ShareProxy proxy = new ShareProxy(tunnel, port, password);
        try {
            proxy.start();
            share = proxy;
            shared = key;
        } catch (IOException e) {
            proxy.stop();
            log("No se pudo compartir en el puerto " + port + ": " + e.getMessage());
        }
    }

    private void teardown() {
        running = false;
        if (share != null) share.stop();
        share = null;
        shared = null;
        if (tun != null) {
            Tun2Socks.stop();
            try { tun.close(); } catch (IOException ignored) {}
            tun = null;
        }
        if (socks != null) socks.stop();
        socks = null;
        if (tunnel != null) tunnel.close();
        tunnel = null;
    }

    private void status(boolean connected, String text) {
        // The network callback repeats itself; an unchanged status is not said again.
        if (connected == running && text.equals(lastStatus)) return;
        log(text);
        // MainActivity's receiver is not exported, so the broadcast names this package.
        sendBroadcast(new Intent(STATUS).setPackage(getPackageName())
                .putExtra("running", connected)
                .putExtra("status", text));
        // Under the lock a STOP can't remove the notification between the check and notify.
        synchronized (this) {
            if (wanted) {
                getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(text));
            }
        }
        // Set last, so whoever reads them finds the change logged and sent.
        running = connected;
        lastStatus = text;
    }

    private void log(String line) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        synchronized (TunnelService.class) {
            try (FileWriter w = new FileWriter(new File(getFilesDir(), "tunnel.log"), true)) {
                w.write(time + "  " + line + "\n");
            } catch (IOException ignored) {
            }
        }
    }

    private Notification notification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_power)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}

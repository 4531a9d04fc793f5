/*
 * Runs the main VPN screen. The power button starts or stops TunnelService with intents, and the
 * screen follows the service's static running flag and last status, plus the status broadcasts it
 * receives while resumed. A one-second handler tick repaints the upload and download counters and
 * the sharing summary; the tick and both receivers are added in onResume and removed in onPause.
 * The settings, log and import dialogs read and replace the shared Config, which startTunnel saves
 * before starting the service, and sharing or pause changes reach the service as a RELOAD action.
 * Update checks run on a background thread through Updater, and the download id stored under
 * "update_download" lets downloadReceiver install only its own download.
 */
package com.melranix.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The main screen: the power button, traffic counters, connection sharing
 * status, and the settings, log and update dialogs.
 */
public class MainActivity extends Activity {

    /**
     * Request codes let onActivityResult tell the VPN consent screen (REQUEST_VPN) apart from the
     * document picker (REQUEST_FILE).
     */
    private static final int REQUEST_VPN = 1;
    private static final int REQUEST_NOTIFICATIONS = 2;
    private static final int REQUEST_FILE = 3;

    private ImageButton power;
    private TextView statusView;
    private TextView detailView;
    private TextView upValue;
    private TextView downValue;
    private TextView shareStatus;
    private Button shareButton;
    private WebView adView;
    /**
     * These flags pair each registerReceiver in onResume with exactly one unregisterReceiver in
     * onPause, so neither call runs twice for the same receiver.
     */
    private boolean receiverRegistered;
    private boolean updateReceiverRegistered;
    /**
     * autoChecked lets automatic checks run once per activity instance; updateBusy stops a second
     * check thread while one is still running.
     */
    private boolean autoChecked;
    private boolean updateBusy;

    /**
     * Cache for localAddresses; addressesAt starts at 0, so the first call always scans the
     * interfaces.
     */
    private List<String> addresses = new ArrayList<>();
    private long addressesAt;
    /**
     * Last text written to shareStatus, compared so the view is only updated when the text
     * changes.
     */
    private String shareText = "";

    /**
     * Current configuration; replaced by the settings save, by an import, by a clear, or by
     * Config.builtin() in toggle when incomplete.
     */
    private Config config;

    /** Updates the live counters while the screen is visible. */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself every 1000 ms, so the chain keeps going until onPause removes
     * it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateMetrics();
            ticker.postDelayed(this, 1000);
        }
    };

    /** Fires when a download has finished.
     *  It acts only on the app's own download, never on another app's. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both lookups default to -1, so a missing extra or no stored download fails the id <=
            // 0 test before the comparison.
            long id = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            long ours = getSharedPreferences("cfg", MODE_PRIVATE)
                    .getLong("update_download", -1L);
            if (id <= 0 || id != ours) return;

            // A false result from Updater.install is the only failure shown; the toast uses the
            // same string as a failed enqueue.
            if (!Updater.install(MainActivity.this, id)) {
                toast(getString(R.string.update_failed));
            }
        }
    };

    /** Tunnel status updates come through here. */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "running" extra counts as stopped, and a null status is handled by render
            // as an empty string.
            render(intent.getBooleanExtra("running", false),
                    intent.getStringExtra("status"));
        }
    };

    // lifecycle ------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        power = findViewById(R.id.power);
        statusView = findViewById(R.id.status);
        detailView = findViewById(R.id.detail);
        upValue = findViewById(R.id.up_value);
        downValue = findViewById(R.id.down_value);
        shareStatus = findViewById(R.id.share_status);
        shareButton = findViewById(R.id.share_button);
        // Button clicks flip the stored sharing flag through toggleShare.
        shareButton.setOnClickListener(v -> toggleShare());

        config = Config.load(this);
        // Paints from the service's static state at once, so the screen is right before any status
        // broadcast arrives.
        render(TunnelService.running, TunnelService.lastStatus);
        updateMetrics();

        power.setOnClickListener(v -> toggle());
        findViewById(R.id.settings).setOnClickListener(v -> showSettings());

        loadAd();
        askForNotifications();
        // A recreated activity (after a rotation) has already offered its link.
        if (savedInstanceState == null) handleLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest link, not the one that first launched
        // the activity.
        setIntent(intent);
        handleLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(TunnelService.STATUS);
            // From API 33 the export flag is given explicitly. The app's own status broadcasts
            // need no export.
            if (Build.VERSION.SDK_INT >= 33) {
                // RECEIVER_NOT_EXPORTED means only the app's own broadcasts can reach
                // statusReceiver.
                registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(statusReceiver, filter);
            }
            receiverRegistered = true;
        }
        if (!updateReceiverRegistered) {
            IntentFilter filter =
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= 33) {
                // Download completion comes from the download provider, another app.
                registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(downloadReceiver, filter);
            }
            updateReceiverRegistered = true;
        }
        // post runs the first tick at once; after that it repeats every second.
        ticker.post(tick);
        // Broadcasts sent while paused were missed, so the state is read again from the service's
        // static fields.
        render(TunnelService.running, TunnelService.lastStatus);
        // Automatic check; it does nothing after the first one in this activity.
        checkUpdate();
    }

    @Override
    protected void onPause() {
        // The tick is removed first so no counter update runs on a paused screen.
        ticker.removeCallbacks(tick);
        if (receiverRegistered) {
            unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
        if (updateReceiverRegistered) {
            unregisterReceiver(downloadReceiver);
            updateReceiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // The WebView is destroyed and the reference cleared so it is not kept past the
            // activity.
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    // tunnel control -------------------------------------------------------

    private boolean busy() {
        // "Connecting" is detected only by the text prefix "Conectando", which startTunnel itself
        // renders until the service reports otherwise.
        return TunnelService.lastStatus != null
                && TunnelService.lastStatus.startsWith("Conectando");
    }

    /** Stops the tunnel when it is running or connecting, otherwise starts it. */
    private void toggle() {
        // A press while connected or connecting always stops; the idle state is drawn at once
        // instead of waiting for the broadcast.
        if (TunnelService.running || busy()) {
            Intent intent = new Intent(this, TunnelService.class);
            intent.setAction(TunnelService.STOP);
            startService(intent);
            render(false, "Desconectado");
            return;
        }

        // An incomplete configuration is silently replaced by the built-in one before connecting.
        if (!config.isComplete()) config = Config.builtin();

        // VpnService.prepare returns null when consent is already granted; otherwise its intent
        // must be shown and the tunnel starts only on RESULT_OK.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            startTunnel();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_VPN) {
            if (result == RESULT_OK) {
                startTunnel();
            } else {
                toast("Permiso de VPN denegado");
            }
        } else if (request == REQUEST_FILE && result == RESULT_OK) {
            // The picker may return no intent or no URI; both are ignored.
            Uri uri = data == null ? null : data.getData();
            if (uri != null) applyBytes(readBytes(uri));
        }
    }

    private void startTunnel() {
        // The configuration is saved before the service is started, so the stored copy matches the
        // one being connected.
        config.save(this);
        Intent intent = new Intent(this, TunnelService.class);
        intent.setAction(TunnelService.START);
        // From API 26 a service that must become foreground is started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Rendering "Conectando…" also makes busy() true, so a second press stops instead of
        // starting again.
        render(false, "Conectando…");
    }

    // settings -------------------------------------------------------------

    private void showSettings() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);

        Window window = dialog.getWindow();
        // getWindow can be null, so the transparent background and full-width layout are applied
        // only when it exists.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        EditText host = dialog.findViewById(R.id.dlg_host);
        EditText port = dialog.findViewById(R.id.dlg_port);
        EditText user = dialog.findViewById(R.id.dlg_user);
        EditText password = dialog.findViewById(R.id.dlg_password);
        EditText sni = dialog.findViewById(R.id.dlg_sni);

        // Hidden configurations show one summary line: the built-in hint, a ready hint when there
        // is no expiry, or the expiry text.
        if (config.hidden()) {
            // Hide the fields and show only a summary of the account.
            dialog.findViewById(R.id.dlg_fields).setVisibility(View.GONE);
            dialog.findViewById(R.id.dlg_summary).setVisibility(View.VISIBLE);

            TextView summary = dialog.findViewById(R.id.dlg_summary_text);
            if (Config.MODE_BUILTIN.equals(config.mode)) {
                summary.setText(getString(R.string.account_builtin_hint));
            } else if (config.expires.isEmpty()) {
                summary.setText(getString(R.string.account_ready_hint));
            } else {
                summary.setText("Caduca el " + config.expires);
            }
        } else {
            host.setText(config.host);
            // A port of 0 or less is shown as an empty field rather than "0".
            port.setText(config.port > 0 ? String.valueOf(config.port) : "");
            user.setText(config.user);
            password.setText(config.password);
            sni.setText(config.sni);
        }

        // Actions available whatever the account type.
        dialog.findViewById(R.id.dlg_import).setOnClickListener(
                v -> { dialog.dismiss(); askSource(); });
        dialog.findViewById(R.id.dlg_log).setOnClickListener(
                v -> { dialog.dismiss(); showLog(); });
        // Clearing stops a running tunnel, reloads the now-cleared configuration and reopens the
        // dialog so it shows the new state.
        dialog.findViewById(R.id.dlg_clear).setOnClickListener(v -> {
            dialog.dismiss();
            if (TunnelService.running) {
                Intent stop = new Intent(this, TunnelService.class);
                stop.setAction(TunnelService.STOP);
                startService(stop);
            }
            Config.clear(this);
            config = Config.load(this);
            toast("Configuración borrada");
            showSettings();
        });
        dialog.findViewById(R.id.dlg_cancel).setOnClickListener(
                v -> dialog.dismiss());

        Button save = dialog.findViewById(R.id.dlg_save);
        save.setOnClickListener(v -> {
            // A new Config is built from the fields; an unparseable port such as "abc" becomes 0,
            // and only the password is left untrimmed.
            Config c = new Config();
            c.host = host.getText().toString().trim();
            try {
                c.port = Integer.parseInt(port.getText().toString().trim());
            } catch (NumberFormatException e) {
                c.port = 0;
            }
            c.user = user.getText().toString().trim();
            c.password = password.getText().toString();
            c.sni = sni.getText().toString().trim();
            // The dialog has no DNS field, so the current value is carried over.
            c.dns = config.dns; // kept from the current configuration

            // Any manual save marks the configuration as custom, whatever its earlier mode.
            c.mode = Config.MODE_CUSTOM;

            // An incomplete form only shows a toast; the dialog stays open and nothing is saved.
            if (!c.isComplete()) {
                toast("Completa servidor, puerto, usuario y contraseña");
                return;
            }
            config = c;
            config.save(this);
            dialog.dismiss();
            toast("Datos guardados");
        });

        // Sharing the connection with other devices on the same network.
        Switch sharing = dialog.findViewById(R.id.dlg_share_switch);
        EditText sharePort = dialog.findViewById(R.id.dlg_share_port);
        EditText sharePassword = dialog.findViewById(R.id.dlg_share_password);
        TextView shareHint = dialog.findViewById(R.id.dlg_share_hint);
        // The sharing fields start from the stored values, not from the current Config object.
        sharing.setChecked(Config.shareEnabled(this));
        sharePort.setText(String.valueOf(Config.sharePort(this)));
        sharePassword.setText(Config.sharePassword(this));
        shareHint.setText(shareHint());

        // Pause the tunnel on WiFi. Applies immediately through a reload.
        Switch pause = dialog.findViewById(R.id.dlg_pause_switch);
        pause.setChecked(Config.pauseOnWifi(this));
        // The listener is set after setChecked, so filling in the stored value does not trigger a
        // reload.
        pause.setOnCheckedChangeListener((button, on) -> {
            Config.savePauseOnWifi(this, on);
            Intent reload = new Intent(this, TunnelService.class);
            reload.setAction(TunnelService.RELOAD);
            startService(reload);
            toast(getString(on ? R.string.pause_on : R.string.pause_off));
        });

        // Manual update check.
        dialog.findViewById(R.id.dlg_update).setOnClickListener(v -> {
            toast(getString(R.string.update_checking));
            // byHand is true, so this check ignores both the once-per-activity limit and the
            // skipped version.
            checkUpdate(true);
        });

        dialog.findViewById(R.id.dlg_share_save).setOnClickListener(v -> {
            // The stored port is the fallback, so unparseable text keeps it; any port below 1024
            // or above 65535, such as 80, is rejected.
            int newPort = Config.sharePort(this);
            try {
                newPort = Integer.parseInt(sharePort.getText().toString().trim());
            } catch (NumberFormatException ignored) {}
            if (newPort < 1024 || newPort > 65535) {
                toast("Puerto inválido (1024-65535)");
                return;
            }
            // The sharing password is trimmed and may be empty; the switch state, port and
            // password are saved together.
            Config.saveShare(this, sharing.isChecked(), newPort,
                    sharePassword.getText().toString().trim());
            // Tell the service to apply the new settings.
            Intent reload = new Intent(this, TunnelService.class);
            reload.setAction(TunnelService.RELOAD);
            startService(reload);
            toast(sharing.isChecked() ? "Compartir activado" : "Compartir desactivado");
            // The hint is rebuilt from the freshly saved values.
            shareHint.setText(shareHint());
        });

        dialog.show();
    }

    // ---------------------------------------------------------------------
    //  Sharing the connection with nearby devices
    // ---------------------------------------------------------------------

    /** Ad banner at the bottom of the screen, loaded in a WebView. */
    private void loadAd() {
        adView = findViewById(R.id.ad_view);
        // Layouts without the ad view skip the banner entirely.
        if (adView == null) return;

        WebSettings settings = adView.getSettings();
        // Script and DOM storage are turned on for the content loaded in the iframe.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setVerticalScrollBarEnabled(false);

        // The page holds only one borderless iframe filling a transparent body.
        String html = "<!doctype html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, "
                + "initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;background:"
                + "transparent}iframe{border:0;width:100%;height:100%;"
                + "display:block}</style></head><body>"
                + "<iframe data-aa=\"AD_UNIT_ID\" title=\"Publicidad\" "
                + "src=\"https://acceptable.a-ads.com/AD_UNIT_ID/?size=Adaptive\">"
                + "</iframe>"
                + "</body></html>";
        // With a base URL the inline page gets an https origin instead of an opaque one.
        adView.loadDataWithBaseURL("https://vpn.example/", html,
                "text/html", "utf-8", null);
    }

    private String shareHint() {
        // Three cases: sharing off, no usable local address, or the address and port to connect
        // to.
        if (!Config.shareEnabled(this)) return getString(R.string.share_hint_off);
        String ip = wifiAddress();
        if (ip == null) return getString(R.string.share_hint_no_wifi);
        return getString(R.string.share_hint_on, ip, Config.sharePort(this));
    }

    /** IPv4 addresses of the phone's local interfaces, excluding the tunnel.
     *
     *  Cached for five seconds because the counters refresh every second. */
    private List<String> localAddresses() {
        long now = System.currentTimeMillis();
        // Example: counters call this every 1000 ms, so the interfaces are scanned about once
        // every five ticks.
        if (now - addressesAt < 5000) return addresses;

        List<String> found = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null, which ends the loop with an empty list.
            while (all != null && all.hasMoreElements()) {
                NetworkInterface nif = all.nextElement();
                // Interfaces that are down or loopback are skipped.
                if (!nif.isUp() || nif.isLoopback()) continue;

                // Discard the tunnel, virtual interfaces and cellular data: none
                // of those can be reached by another device on the same network.
                String name = nif.getName();
                // Interfaces are skipped by name prefix only.
                if (name.startsWith("tun") || name.startsWith("rmnet")
                        || name.startsWith("ccmni") || name.startsWith("p2p")
                        || name.startsWith("dummy")) continue;

                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    InetAddress addr = ia.getAddress();
                    // Only IPv4 is kept; loopback and link-local addresses are dropped.
                    if (!(addr instanceof Inet4Address)) continue;
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) continue;

                    String text = addr.getHostAddress();
                    // One fixed address is skipped as well.
                    if ("10.8.0.2".equals(text)) continue;
                    // Duplicates are dropped and enumeration order is kept, which decides what
                    // counts as the first address.
                    if (!found.contains(text)) found.add(text);
                }
            }
        } catch (Exception ignored) {
        }
        // Whatever was found before an exception is cached too, and the timestamp is updated
        // either way, so a failed scan is reused for five seconds.
        addresses = found;
        addressesAt = now;
        return addresses;
    }

    /** First of those addresses, which is normally the WiFi one. */
    private String wifiAddress() {
        List<String> all = localAddresses();
        // Returns null when nothing was found; callers show a no-WiFi message then.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Shows the last lines of the tunnel log, with copy and clear actions. */
    private void showLog() {
        StringBuilder text = new StringBuilder();
        // Only the last 120 lines of the log are kept for the dialog.
        ArrayDeque<String> tail = new ArrayDeque<>();
        try {
            File file = new File(getFilesDir(), "tunnel.log");
            BufferedReader reader =
                    new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                tail.addLast(line);
                if (tail.size() > 120) tail.removeFirst();
            }
            reader.close();
        } catch (Exception e) {
            // No log yet; the empty state is shown.
        }
        // With no readable log the deque is empty and contents is "", which renderLog shows as the
        // empty state.
        for (String line : tail) text.append(line).append('\n');

        String contents = text.toString();

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_log);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A holder so viewing and clearing work over the same text.
        final String[] current = { contents };
        TextView view = dialog.findViewById(R.id.log_text);
        TextView meta = dialog.findViewById(R.id.log_meta);
        ScrollView scroll = dialog.findViewById(R.id.log_scroll);

        renderLog(view, meta, scroll, current[0]);

        dialog.findViewById(R.id.log_copy).setOnClickListener(v -> {
            // Copying an empty log only shows a toast; the clipboard is left alone.
            if (current[0].isEmpty()) {
                toast(getString(R.string.log_meta_empty));
                return;
            }
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(
                        ClipData.newPlainText("registro", current[0]));
                toast(getString(R.string.log_copied));
            }
        });

        dialog.findViewById(R.id.log_clear).setOnClickListener(v -> {
            // The holder is emptied too, so a later copy sees the cleared log.
            TunnelService.clearLog(this);
            current[0] = "";
            renderLog(view, meta, scroll, current[0]);
            toast(getString(R.string.log_cleared));
        });

        dialog.findViewById(R.id.log_close).setOnClickListener(
                v -> dialog.dismiss());

        dialog.show();
    }

    private void renderLog(TextView view, TextView meta,
                           ScrollView scroll, String contents) {
        // Empty state: muted placeholder text and empty meta; the scroll is not moved.
        if (contents.isEmpty()) {
            view.setText(R.string.log_empty);
            view.setTextColor(getColor(R.color.muted));
            meta.setText(R.string.log_meta_empty);
            return;
        }
        int lines = 0;
        // Each line was appended with '\n', so counting newlines gives the number of lines shown.
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) == '\n') lines++;
        }
        // Restore the normal colour: the text may be muted from the empty state.
        view.setTextColor(getColor(R.color.text));
        view.setText(contents);
        meta.setText(getString(R.string.log_meta, lines));

        // Scroll to the end so the most recent activity is visible first.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /** Asks whether to import the configuration from the clipboard or a file. */
    private void askSource() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.import_link)
                .setItems(new CharSequence[]{
                        "Pegar el enlace del portapapeles",
                        "Abrir un archivo .kmls"
                }, (d, which) -> {
                    // Item 0 is the clipboard; any other choice opens the file picker.
                    if (which == 0) importFromClipboard();
                    else openFile();
                })
                .show();
    }

    private void importFromClipboard() {
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service is treated the same as an empty clipboard.
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            toast("El portapapeles está vacío");
            return;
        }
        // Only the first item is used; coerceToText turns non-text items into text.
        applyLink(clip.getItemAt(0).coerceToText(this).toString());
    }

    private void openFile() {
        // Any MIME type is allowed; CATEGORY_OPENABLE asks for documents that can be opened as
        // streams.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_FILE);
    }

    private byte[] readBytes(Uri uri) {
        // try-with-resources closes the stream; openInputStream may return null, which gives null.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private void applyBytes(byte[] bytes) {
        try {
            // Any exception from decoding or from applyConfig ends in this toast, and nothing is
            // saved.
            applyConfig(LinkCodec.decodeBytes(bytes));
        } catch (Exception e) {
            toast("Ese archivo no es válido para esta app");
        }
    }

    private void applyLink(String link) {
        try {
            applyConfig(LinkCodec.decode(link));
        } catch (Exception e) {
            toast("Ese enlace no es válido para esta app");
        }
    }

    private void applyConfig(Config c) throws Exception {
        // A null or incomplete result throws, so callers show their "not valid" toast.
        if (c == null || !c.isComplete()) {
            throw new IllegalArgumentException("faltan datos");
        }
        // Imported configurations are always stored as managed.
        c.mode = Config.MODE_MANAGED;
        config = c;
        config.save(this);
        toast("Configuración importada");
    }

    private void handleLink(Intent intent) {
        // Intents without data carry no link and are ignored.
        if (intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        // The configuration comes from outside the app: let the user decide.
        new AlertDialog.Builder(this)
                .setTitle(R.string.import_link)
                .setMessage("¿Reemplazar la configuración actual por la recibida?")
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // A URI with the app's own scheme prefix is decoded as a text link; any other,
                    // including one with no scheme, is read as file bytes.
                    String scheme = uri.getScheme() == null ? "" : uri.getScheme();
                    if (scheme.startsWith("kamiliahsvpn")) {
                        applyLink(uri.toString());
                    } else {
                        applyBytes(readBytes(uri));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // counters and shared connections --------------------------------------

    private void updateMetrics() {
        // Only repaint when the value changes.
        String up = human(TunnelService.upBytes());
        // contentEquals compares with the view's CharSequence, so setText runs only when the text
        // really changes.
        if (!up.contentEquals(upValue.getText())) upValue.setText(up);

        String down = human(TunnelService.downBytes());
        if (!down.contentEquals(downValue.getText())) downValue.setText(down);

        updateShareStatus();
    }

    /** Shows the phone's addresses, whether sharing is on, and keeps the
     *  toggle button's caption in step. */
    private void updateShareStatus() {
        // The layout may lack the status view; then neither the text nor the button caption is
        // updated.
        if (shareStatus == null) return;

        List<String> all = localAddresses();
        // Same rule as wifiAddress: the first local address is taken as the WiFi one.
        String wifi = all.isEmpty() ? null : all.get(0);
        boolean on = Config.shareEnabled(this);

        StringBuilder text = new StringBuilder();
        text.append(all.isEmpty()
                ? getString(R.string.device_ip_none)
                : getString(R.string.device_ip, TextUtils.join(" · ", all)));
        text.append('\n');

        // Order: sharing off, then no address, then running or not running, both showing the
        // address and port.
        if (!on) {
            text.append(getString(R.string.share_status_disabled));
        } else if (wifi == null) {
            text.append(getString(R.string.share_status_no_wifi));
        } else if (TunnelService.running) {
            text.append(getString(R.string.share_status_on,
                    wifi, Config.sharePort(this)));
        } else {
            text.append(getString(R.string.share_status_off,
                    wifi, Config.sharePort(this)));
        }

        String next = text.toString();
        if (!next.equals(shareText)) {
            shareText = next;
            shareStatus.setText(next);
        }

        if (shareButton != null) {
            int caption = on ? R.string.share_btn_disable : R.string.share_btn_enable;
            // The caption is compared as text so setText runs only when sharing changes.
            if (!String.valueOf(shareButton.getText()).equals(getString(caption))) {
                shareButton.setText(caption);
            }
        }
    }

    private void toggleShare() {
        // Only the flag flips; the stored port and password are saved again unchanged.
        boolean next = !Config.shareEnabled(this);
        Config.saveShare(this, next, Config.sharePort(this),
                Config.sharePassword(this));

        Intent intent = new Intent(this, TunnelService.class);
        intent.setAction(TunnelService.RELOAD);
        // RELOAD tells the service to apply the new sharing state.
        startService(intent);

        toast(next
                ? (Config.sharePassword(this).isEmpty()
                        ? "Compartir activado (sin contraseña)"
                        : "Compartir activado")
                : "Compartir desactivado");
        updateShareStatus();
    }

    private static String human(long bytes) {
        // Example: 1023 gives "1023 B", 1536 gives "1.5 KB", and 3 × 1024³ gives "3.0 GB".
        if (bytes < 1024) return bytes + " B";
        double value = bytes / 1024.0;
        String[] units = {"KB", "MB", "GB", "TB"};
        for (String unit : units) {
            // TB is the last unit, so larger values stay in TB, such as "2048.0 TB".
            if (value < 1024 || unit.equals("TB")) {
                return String.format(Locale.getDefault(), "%.1f %s", value, unit);
            }
            value /= 1024;
        }
        return bytes + " B";
    }

    private void askForNotifications() {
        // Notification permission is requested at runtime only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
        }
    }

    // rendering ------------------------------------------------------------

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void render(boolean running, String status) {
        // A null status is treated as empty, which falls through to the idle state.
        String text = status == null ? "" : status;
        boolean connecting = text.startsWith("Conectando");
        boolean paused = text.startsWith("En pausa");
        boolean errored = text.startsWith("Error");

        // running wins over any status text; then connecting, paused, and finally error or idle.
        if (running) {
            power.setBackgroundResource(R.drawable.power_on);
            statusView.setText(R.string.status_connected);
            statusView.setTextColor(getColor(R.color.accent));
            detailView.setText(R.string.detail_connected);
        } else if (connecting) {
            power.setBackgroundResource(R.drawable.power_busy);
            statusView.setText(R.string.status_connecting);
            statusView.setTextColor(getColor(R.color.warn));
            detailView.setText(R.string.detail_connecting);
        } else if (paused) {
            power.setBackgroundResource(R.drawable.power_off);
            statusView.setText(R.string.status_paused);
            statusView.setTextColor(getColor(R.color.warn));
            detailView.setText(text);
        } else {
            power.setBackgroundResource(R.drawable.power_off);
            // For an error the status text is shown as the detail.
            statusView.setText(errored ? "No se pudo conectar" : getString(R.string.status_idle));
            statusView.setTextColor(getColor(errored ? R.color.danger : R.color.text));
            detailView.setText(errored ? text : getString(R.string.detail_idle));
        }

        // Each render while connected asks for an automatic check after 800 ms; only the first one
        // in this activity gets past the guard.
        if (running) ticker.postDelayed(this::checkUpdate, 800);
    }

    // updates --------------------------------------------------------------

    /** Automatic update check, done at most once per activity. */
    private void checkUpdate() {
        checkUpdate(false);
    }

    /** Looks for updates. Reports the result when done by hand. */
    private void checkUpdate(boolean byHand) {
        // Automatic checks stop after the first; a check by hand still waits while one is running.
        if (updateBusy || (!byHand && autoChecked)) return;
        // autoChecked is set for checks by hand too, so a manual check also uses up the automatic
        // one.
        autoChecked = true;
        updateBusy = true;

        // Network work runs on a thread named "update"; toasts and dialogs go back through
        // runOnUiThread.
        new Thread(() -> {
            JSONObject info = Updater.latest(config);
            int ours = Updater.currentVersion(this);

            // A null result means the check failed; it is reported only for checks by hand.
            if (info == null) {
                // The check failed.
                updateBusy = false;
                if (byHand) runOnUiThread(() -> toast(getString(R.string.update_check_failed)));
                return;
            }

            // Missing fields default to 0 or "", so an incomplete answer counts as no update;
            // example: version_code 12 with ours 12 reports the latest.
            int version = info.optInt("version_code", 0);
            String name = info.optString("version_name", "");
            String url = info.optString("url", "");
            if (version <= ours || name.isEmpty() || url.isEmpty()) {
                updateBusy = false;
                if (byHand) {
                    runOnUiThread(() -> toast(getString(R.string.update_latest, String.valueOf(ours))));
                }
                return;
            }

            // Respect "not now" for this version, unless the user asked by hand.
            String skipped = getSharedPreferences("cfg", MODE_PRIVATE)
                    .getString("update_skip", "");
            // A version skipped with "not now" is hidden from automatic checks only; the match is
            // on the version name.
            if (!byHand && name.equals(skipped)) {
                updateBusy = false;
                return;
            }

            // The busy flag is cleared before the dialog appears, so the dialog does not block a
            // new check.
            updateBusy = false;
            runOnUiThread(() -> showUpdate(name, url));
        }, "update").start();
    }

    private void showUpdate(String name, String url) {
        // No dialog is built for a closing activity.
        if (isFinishing()) { updateBusy = false; return; }

        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_message, name))
                .setPositiveButton(R.string.update_download,
                        (d, w) -> startDownload(url, name))
                .setNegativeButton(R.string.update_later, (d, w) ->
                        getSharedPreferences("cfg", MODE_PRIVATE).edit()
                                .putString("update_skip", name).apply())
                .show();
    }

    private void startDownload(String url, String version) {
        // No download while the tunnel is up: offer to disconnect first.
        if (TunnelService.running || busy()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_title)
                    .setMessage(R.string.update_vpn)
                    .setPositiveButton(R.string.update_disconnect, (d, w) -> {
                        Intent stop = new Intent(this, TunnelService.class);
                        stop.setAction(TunnelService.STOP);
                        startService(stop);
                        render(false, "Desconectado");
                        // Let the tunnel release the network before downloading.
                        ticker.postDelayed(() ->
                                startDownload(url, version), 1500);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }

        // Only download over WiFi.
        if (!Updater.onWifi(this)) {
            toast(getString(R.string.update_wifi));
            return;
        }

        // Without install permission the user is sent to grant it, and the download is not queued;
        // it must be started again.
        if (!Updater.canInstall(this)) {
            Updater.askPermission(this);
            toast(getString(R.string.update_allow));
            return;
        }

        long id = Updater.enqueue(this, url, version);
        // An id of 0 or less means enqueue failed; nothing is stored then.
        if (id <= 0) {
            toast(getString(R.string.update_failed));
            return;
        }
        // Remembered so the completion receiver can recognise its own download.
        getSharedPreferences("cfg", MODE_PRIVATE).edit().putLong("update_download", id).apply();
        toast(getString(R.string.update_started));
    }
}

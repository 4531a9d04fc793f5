package com.melranix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen and its settings, import, log and sharing dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The short keys hold host, port, user, password and expiry; assertManaged later checks the
     * user and expiry that an import stores from here.
     */
    private static final String ACCOUNT =
            "{\"h\":\"127.0.0.1\",\"p\":2222,\"u\":\"ana\",\"w\":\"clave\",\"e\":\"2027-01-31\"}";

    private MainActivity activity;

    @Before
    public void setUp() {
        // The static status is reset so that no earlier test's connected state is carried into
        // this activity's first display.
        TunnelService.running = false;
        TunnelService.lastStatus = null;
        // Counters left by an earlier test's connection.
        TunnelService.addUp(-TunnelService.upBytes());
        // The counters can only be added to, so adding the negation of the current value zeroes
        // them: for example, 500 plus -500 gives 0, which is the "0 B" the first test expects.
        TunnelService.addDown(-TunnelService.downBytes());
        // The automatic update check asks the account's server: keep it on this machine.
        account(Config.MODE_CUSTOM, "127.0.0.1", "ana", "");
        // setup() runs the full create, start and resume sequence, so the activity reads the
        // account saved just above.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Port 2222 and the password are fixed, so every account that is saved counts as complete
     * unless a test blanks a field.
     */
    private static void account(String mode, String host, String user, String expires) {
        Config c = new Config();
        c.mode = mode;
        c.host = host;
        c.port = 2222;
        c.user = user;
        c.password = "clave";
        c.expires = expires;
        c.save(RuntimeEnvironment.getApplication());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * This relies on the click showing the dialog synchronously, so the latest dialog is the one
     * just opened.
     */
    private Dialog settings() {
        activity.findViewById(R.id.settings).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Seals a configuration the way LinkCodec reads it: IV, then AES-GCM with the link AAD. */
    private static byte[] seal(String json) throws Exception {
        // The SHA-256 digest gives a 32-byte key, so the cipher is AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest("<link-secret>".getBytes(StandardCharsets.UTF_8));
        // The IV keeps its default zero bytes, and the blob's first 12 bytes are never written, so
        // the prefix the reader takes as the IV matches the one used here.
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD("kamiliahsvpn-v1".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // The layout is the 12 IV bytes followed by the ciphertext with its 16-byte tag appended;
        // a 70-byte JSON gives 12 + 70 + 16 = 98 bytes.
        byte[] blob = new byte[12 + sealed.length];
        System.arraycopy(sealed, 0, blob, 12, sealed.length);
        return blob;
    }

    /**
     * The link is the scheme followed by unpadded, unwrapped URL-safe Base64, so it survives being
     * pasted as plain text.
     */
    private static String link(String json) throws Exception {
        return LinkCodec.SCHEME + android.util.Base64.encodeToString(seal(json),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
                        | android.util.Base64.NO_PADDING);
    }

    private void assertManaged() {
        Config c = Config.load(activity);
        assertEquals(Config.MODE_MANAGED, c.mode);
        assertEquals("ana", c.user);
        assertEquals("2027-01-31", c.expires);
        assertEquals("Configuración importada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensIdleWithCountersAndShareStatus() {
        assertEquals(activity.getString(R.string.status_idle), text(R.id.status));
        assertEquals(activity.getString(R.string.detail_idle), text(R.id.detail));
        assertEquals("0 B", text(R.id.up_value));
        assertEquals("0 B", text(R.id.down_value));
        assertTrue(text(R.id.share_status).endsWith(
                activity.getString(R.string.share_status_disabled)));
        assertEquals(activity.getString(R.string.share_btn_enable), text(R.id.share_button));
    }

    @Test
    public void savesCompleteCustomAccountAndRefusesIncompleteOne() {
        Dialog dialog = settings();
        assertEquals("127.0.0.1", text(dialog, R.id.dlg_host));
        ((EditText) dialog.findViewById(R.id.dlg_user)).setText("");
        // With the user blank the save is refused, and the stored user remains unchanged.
        dialog.findViewById(R.id.dlg_save).performClick();
        assertEquals("Completa servidor, puerto, usuario y contraseña",
                ShadowToast.getTextOfLatestToast());
        assertEquals("ana", Config.load(activity).user);

        ((EditText) dialog.findViewById(R.id.dlg_host)).setText(" localhost ");
        ((EditText) dialog.findViewById(R.id.dlg_user)).setText("luis");
        // The host was entered with spaces around it and is stored trimmed.
        dialog.findViewById(R.id.dlg_save).performClick();
        assertEquals("Datos guardados", ShadowToast.getTextOfLatestToast());
        Config c = Config.load(activity);
        assertEquals(Config.MODE_CUSTOM, c.mode);
        assertEquals("localhost", c.host);
        assertEquals("luis", c.user);
        assertEquals("luis", text(settings(), R.id.dlg_user));
    }

    @Test
    public void hiddenAccountsShowSummaryAndClearResetsToEmptyCustom() {
        account(Config.MODE_MANAGED, "127.0.0.1", "ana", "2027-01-31");
        // The activity is rebuilt so it reads the managed account at creation, which makes it hide
        // the editable fields.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Dialog dialog = settings();
        assertEquals(View.GONE, dialog.findViewById(R.id.dlg_fields).getVisibility());
        assertEquals("Caduca el 2027-01-31", text(dialog, R.id.dlg_summary_text));

        dialog.findViewById(R.id.dlg_clear).performClick();
        Config c = Config.load(activity);
        assertEquals(Config.MODE_CUSTOM, c.mode);
        assertFalse(c.isComplete());
        assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.dlg_host));

        // Builtin: no stored account; only created, so no update check reaches its server.
        activity.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().clear().commit();
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(activity.getString(R.string.account_builtin_hint),
                text(settings(), R.id.dlg_summary_text));
    }

    @Test
    public void importsLinkFromClipboardAndRefusesDamagedOne() throws Exception {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Cutting the link to 40 characters damages the sealed data, so decoding fails; item 0 of
        // the import chooser reads the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("cfg", link(ACCOUNT).substring(0, 40)));
        settings().findViewById(R.id.dlg_import).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Ese enlace no es válido para esta app", ShadowToast.getTextOfLatestToast());

        // The link is surrounded by other text, which shows the import finds it inside the
        // clipboard content.
        clipboard.setPrimaryClip(ClipData.newPlainText("cfg", "Tu cuenta: " + link(ACCOUNT)));
        settings().findViewById(R.id.dlg_import).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertManaged();
    }

    @Test
    public void importsKmlsFile() throws Exception {
        File file = new File(activity.getCacheDir(), "cuenta.kmls");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A file holds the magic bytes followed by the raw sealed blob, with no Base64 layer.
            out.write(LinkCodec.MAGIC);
            out.write(seal(ACCOUNT));
        }
        settings().findViewById(R.id.dlg_import).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The document request is answered directly with a file URI, so the activity reads the
        // file through its result handler.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        assertManaged();
    }

    @Test
    public void appliesIncomingLinkAfterConfirmation() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link(ACCOUNT)));
        activity = Robolectric.buildActivity(MainActivity.class, view).create().get();
        // The mode is still custom here, because nothing is applied until the user confirms.
        assertEquals(Config.MODE_CUSTOM, Config.load(activity).mode);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted by the confirm click runs only once the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertManaged();
    }

    @Test
    public void logShowsTailCopiesAndClears() throws Exception {
        File log = new File(activity.getFilesDir(), "tunnel.log");
        StringBuilder lines = new StringBuilder();
        // With 130 lines written and a tail of 120 shown, the first line shown is 130 - 120 + 1 =
        // 11.
        for (int i = 1; i <= 130; i++) lines.append("linea ").append(i).append('\n');
        Files.write(log.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));

        settings().findViewById(R.id.dlg_log).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.log_meta, 120), text(dialog, R.id.log_meta));
        assertTrue(text(dialog, R.id.log_text).startsWith("linea 11\n"));

        dialog.findViewById(R.id.log_copy).performClick();
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(dialog, R.id.log_text),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        dialog.findViewById(R.id.log_clear).performClick();
        // length() reports 0 whether the file was emptied or deleted, so either way of clearing
        // passes.
        assertEquals(0, log.length());
        assertEquals(activity.getString(R.string.log_empty), text(dialog, R.id.log_text));
    }

    @Test
    public void shareButtonFlipsSettingAndShareSettingsCheckPort() {
        activity.findViewById(R.id.share_button).performClick();
        assertTrue(Config.shareEnabled(activity));
        assertEquals(activity.getString(R.string.share_btn_disable), text(R.id.share_button));
        // Flipping sharing sends RELOAD, so a running service can start or stop ShareProxy.
        assertEquals("com.melranix.vpn.RELOAD",
                shadowOf(activity).getNextStartedService().getAction());

        Dialog dialog = settings();
        ((EditText) dialog.findViewById(R.id.dlg_share_port)).setText("80");
        dialog.findViewById(R.id.dlg_share_save).performClick();
        assertEquals("Puerto inválido (1024-65535)", ShadowToast.getTextOfLatestToast());
        assertEquals(8080, Config.sharePort(activity));

        ((EditText) dialog.findViewById(R.id.dlg_share_port)).setText("9090");
        ((EditText) dialog.findViewById(R.id.dlg_share_password)).setText("secreto");
        // A valid port and the new password are both saved together by the same click.
        dialog.findViewById(R.id.dlg_share_save).performClick();
        assertEquals(9090, Config.sharePort(activity));
        assertEquals("secreto", Config.sharePassword(activity));
    }
}

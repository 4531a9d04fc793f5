/*
 * Holds one VPN account's settings and persists them in the private "cfg" SharedPreferences file,
 * next to app-wide switches for shared access and pausing on Wi-Fi. load rebuilds a Config from
 * that file: it infers the mode from older keys when none is stored, and returns the built-in
 * account for builtin mode or for a custom entry that matches it. save writes the account keys
 * back. The static share and pause accessors read and write their own keys in the same file
 * without any instance, and clear wipes the account but keeps those keys.
 */
package com.melranix.vpn;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
    public static final String DEFAULT_HOST = "vpn-server.example";
    public static final int DEFAULT_PORT = 20100;
    public static final String DEFAULT_USER = "default";
    public static final String DEFAULT_PASSWORD = "<default-password>";
    public static final String DEFAULT_SNI = "digicelgroup.com";

    // ---- Alcance de la configuracion ----
    // "builtin": la cuenta por defecto; host/usuario ocultos.
    // "managed": cuenta gestionada; host/usuario ocultos.
    // "custom": config personalizada; host/usuario visibles.
    public static final String MODE_BUILTIN = "builtin";
    public static final String MODE_MANAGED = "managed";
    public static final String MODE_CUSTOM = "custom";

    /**
     * Only MODE_CUSTOM makes hidden() false; any other string, including an unknown one, counts as
     * hidden.
     */
    public String mode = MODE_BUILTIN;

    public String host;
    public int port;
    public String user;
    public String password;
    public String sni;
    public String dns;
    /** Caducidad leida del enlace; vacio si no hay. */
    public String expires = "";

    /** True cuando no hay que mostrar host/usuario (builtin o managed). */
    public boolean hidden() {
        return !MODE_CUSTOM.equals(mode);
    }

    public Config() {
        host = "";
        port = 0;
        user = "";
        password = "";
        sni = "";
        dns = "1.1.1.1";
    }

    /**
     * sni, dns and expires may be empty; a missing stored port reads as 0 and alone makes this
     * false.
     */
    public boolean isComplete() {
        return !host.isEmpty() && port > 0 && !user.isEmpty() && !password.isEmpty();
    }

    /** Cuenta por defecto: MODE_BUILTIN, sin caducidad. */
    public static Config builtin() {
        // expires is left at its empty default.
        Config c = new Config();
        c.mode = MODE_BUILTIN;
        c.host = DEFAULT_HOST;
        c.port = DEFAULT_PORT;
        c.user = DEFAULT_USER;
        c.password = DEFAULT_PASSWORD;
        c.sni = DEFAULT_SNI;
        return c;
    }

    public static Config load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        String mode = prefs.getString("mode", null);
        if (mode == null) {
            // Sin modo guardado: se deduce de las claves existentes.
            if (prefs.getBoolean("managed", false)) {
                mode = MODE_MANAGED;
            } else if (!prefs.getString("user", "").isEmpty()) {
                mode = MODE_CUSTOM;
            } else {
                mode = MODE_BUILTIN;
            }
        }
        // Builtin mode ignores every stored account key and returns the constants.
        if (MODE_BUILTIN.equals(mode)) return builtin();
        Config c = new Config();
        c.mode = mode;
        // Trimmed the same way save trims; the password is never trimmed, so its spaces survive.
        c.host = prefs.getString("host", "").trim();
        c.port = prefs.getInt("port", 0);
        c.user = prefs.getString("user", "").trim();
        c.password = prefs.getString("password", "");
        c.sni = prefs.getString("sni", "").trim();
        c.dns = prefs.getString("dns", "1.1.1.1");
        c.expires = prefs.getString("expires", "");
        // Una config personalizada identica a la de por defecto se trata
        // como la cuenta por defecto.
        if (MODE_CUSTOM.equals(mode) && c.sameAsBuiltin()) return builtin();
        return c;
    }

    /** Mismo host/puerto/usuario/contrasena que la cuenta por defecto. */
    private boolean sameAsBuiltin() {
        // Only these four fields are compared, so a custom entry that differs just in sni, dns or
        // expires still collapses to the built-in account.
        return DEFAULT_HOST.equals(host) && port == DEFAULT_PORT
                && DEFAULT_USER.equals(user) && DEFAULT_PASSWORD.equals(password);
    }

    /** Borra la configuracion pero conserva el acceso compartido y la pausa en Wi-Fi. */
    public static void clear(Context context) {
        // The four values are read before clear() wipes them; going through the accessors also
        // normalises the share port, so an invalid stored port comes back as 8080.
        boolean shareEnabled = shareEnabled(context);
        int sharePort = sharePort(context);
        String sharePassword = sharePassword(context);
        boolean pauseOnWifi = pauseOnWifi(context);
        // Storing MODE_CUSTOM stops load from inferring a mode, so a later load yields an empty,
        // incomplete custom Config; commit writes synchronously, so that load already sees the
        // cleared file.
        context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putString("mode", MODE_CUSTOM)
                .putBoolean("share_enabled", shareEnabled)
                .putInt("share_port", sharePort)
                .putString("share_password", sharePassword)
                .putBoolean("pause_on_wifi", pauseOnWifi)
                .commit();
    }

    public static boolean pauseOnWifi(Context context) {
        return context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .getBoolean("pause_on_wifi", false);
    }

    public static void savePauseOnWifi(Context context, boolean enabled) {
        context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("pause_on_wifi", enabled)
                .apply();
    }

    public static boolean shareEnabled(Context context) {
        return context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .getBoolean("share_enabled", false);
    }

    public static int sharePort(Context context) {
        int p = context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .getInt("share_port", 8080);
        // Accepts 1024 to 65535 only; for example a stored 80 or 70000 yields 8080.
        return p >= 1024 && p <= 65535 ? p : 8080;
    }

    public static String sharePassword(Context context) {
        String password = context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .getString("share_password", "");
        return password == null ? "" : password;
    }

    /**
     * The port is stored unchecked and validated on read by sharePort; a null password is stored
     * as an empty string.
     */
    public static void saveShare(Context context, boolean enabled, int port, String password) {
        context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("share_enabled", enabled)
                .putInt("share_port", port)
                .putString("share_password", password == null ? "" : password)
                .apply();
    }

    /**
     * Writing mode explicitly makes load skip inference; apply writes in the background.
     */
    public void save(Context context) {
        SharedPreferences.Editor e =
                context.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit();
        e.putString("mode", mode);
        e.putString("host", host.trim());
        e.putInt("port", port);
        e.putString("user", user.trim());
        e.putString("password", password);
        e.putString("sni", sni.trim());
        e.putString("dns", dns);
        e.putString("expires", expires);
        e.apply();
    }
}

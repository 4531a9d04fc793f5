/*
 * Turns an encrypted share link or config file into a Config. decode drops everything up to
 * "cfg/", takes the first whitespace-separated token and Base64url-decodes it; decodeBytes either
 * strips the MAGIC header from binary data or treats the bytes as UTF-8 link text. Both paths end
 * in decrypt, which splits a 12-byte IV from ciphertext plus 16-byte tag, authenticates and
 * decrypts with AES-GCM under a SHA-256 derived key and fixed AAD, then maps short JSON keys onto
 * a new Config.
 */
package com.melranix.vpn;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Decodifica los enlaces y archivos de configuracion cifrados (AES-GCM).
 *
 * Formato del enlace:
 *   kamiliahsvpn://cfg/<Base64url(IV + CIPHERTEXT con etiqueta)> o texto que
 *   contenga "cfg/" + token.
 * Formato del archivo: MAGIC (KVPN + version 1) + los mismos
 * bytes sin envoltorio Base64url.
 */
public final class LinkCodec {

    public static final String SCHEME = "kamiliahsvpn://cfg/";

    /**
     * Hashed with SHA-256 in decrypt, giving a 32-byte AES key.
     */
    private static final String SECRET = "<link-secret>";
    /**
     * Must equal the data bound at encryption, otherwise the tag check in doFinal fails.
     */
    private static final byte[] AAD = "kamiliahsvpn-v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] MAGIC = {'K', 'V', 'P', 'N', 1};

    private LinkCodec() {}

    public static Config decode(String link) throws Exception {
        if (link == null || link.trim().isEmpty()) {
            throw new IllegalArgumentException("enlace vacío");
        }
        String text = link.trim();
        // Only the first occurrence counts; without it the whole trimmed text is decoded.
        int marker = text.indexOf("cfg/");
        if (marker >= 0) {
            text = text.substring(marker + 4);
        }
        // Any text after the token is ignored; characters outside the URL-safe alphabet make
        // Base64.decode throw IllegalArgumentException.
        byte[] blob = Base64.decode(text.split("\\s+")[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return decrypt(blob);
    }

    /**
     * Decodifica tanto el archivo binario con MAGIC como el texto con el enlace.
     */
    public static Config decodeBytes(byte[] data) throws Exception {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("archivo vacío");
        }
        if (startsWithMagic(data)) {
            int version = data[MAGIC.length - 1] & 0xFF;
            if (version != 1) {
                throw new IllegalArgumentException("versión de archivo no soportada");
            }
            byte[] blob = Arrays.copyOfRange(data, MAGIC.length, data.length);
            return decrypt(blob);
        }
        // Anything without the header is treated as link text.
        return decode(new String(data, StandardCharsets.UTF_8));
    }

    public static boolean startsWithMagic(byte[] data) {
        if (data == null || data.length < MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private static Config decrypt(byte[] blob) throws Exception {
        // At least 29 bytes: 12 of IV, 16 of tag and one of ciphertext.
        if (blob.length < 12 + 16 + 1) {
            throw new IllegalArgumentException("datos incompletos");
        }
        byte[] iv = new byte[12];
        System.arraycopy(blob, 0, iv, 0, 12);
        byte[] sealed = new byte[blob.length - 12];
        System.arraycopy(blob, 12, sealed, 0, sealed.length);

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] key = sha.digest(SECRET.getBytes(StandardCharsets.UTF_8));

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag length matches the 16 tag bytes counted above.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        // Throws if the blob, IV or AAD was altered, so no Config is built from tampered data.
        byte[] plain = cipher.doFinal(sealed);

        JSONObject obj = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        Config config = new Config();
        config.host = obj.optString("h", config.host);
        config.port = obj.optInt("p", config.port);
        config.user = obj.optString("u", "");
        config.password = obj.optString("w", "");
        config.sni = obj.optString("s", config.sni);
        // Caducidad; vacio si el enlace no la incluye.
        config.expires = obj.optString("e", "");
        return config;
    }
}

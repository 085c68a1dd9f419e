/*
 * Keeps string values encrypted at rest. set encrypts with an AES-GCM key held in the Android
 * keystore and writes the IV and ciphertext as base64 strings into a private preferences file; get
 * reverses those steps. The first set creates the key, while get only looks it up. Both methods
 * catch every Throwable: set reports failure as false, and get returns null and records the cause
 * in lastGetError.
 */
package com.bridedex.nbrclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secret key/value store backed by the Android Keystore. Values are
 * encrypted with an AES-256/GCM key generated inside the AndroidKeyStore
 * provider; SharedPreferences holds only the base64 ciphertext and IV.
 */
public final class NbrSecretStore {

    private static final String PREFS = "nbr_secure";
    private static final String ALIAS = "nbr_account_secret_key";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * One value shared by every caller, so it describes only the most recent get.
     */
    private static volatile String lastGetError = null;

    // Lets a real not-there miss (null) be told apart from a failure
    // swallowed as null by get().
    public static String lastGetError() { return lastGetError; }

    private NbrSecretStore() { }

    private static SecretKey lookupKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        // Returns null instead of generating a key, so get reports no_key rather than making a new
        // key that could not decrypt stored data.
        if (!ks.containsAlias(ALIAS)) return null;
        KeyStore.Entry entry = ks.getEntry(ALIAS, null);
        return (entry instanceof KeyStore.SecretKeyEntry)
            ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
    }

    private static SecretKey getOrCreateKey() throws Exception {
        SecretKey existing = lookupKey();
        if (existing != null) return existing;
        KeyGenerator kg = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();
        kg.init(spec);
        return kg.generateKey();
    }

    public static boolean set(Context ctx, String key, String value) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // No IV is passed, so the cipher picks a fresh one on each call; getIV reads it back
            // to store beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            // A null value throws here, and set returns false.
            byte[] ct = cipher.doFinal(
                value.getBytes(StandardCharsets.UTF_8));
            // A later set for the same key replaces both the IV and the data entries.
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(key + ".iv", Base64.encodeToString(
                    cipher.getIV(), Base64.NO_WRAP))
                .putString(key + ".data", Base64.encodeToString(
                    ct, Base64.NO_WRAP))
                .commit();
        } catch (Throwable t) {
            return false;
        }
    }

    public static String get(Context ctx, String key) {
        lastGetError = null;
        try {
            SharedPreferences p =
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String ivB = p.getString(key + ".iv", null);
            String dataB = p.getString(key + ".data", null);
            // A missing entry is a plain miss, and lastGetError stays null.
            if (ivB == null || dataB == null) return null;
            SecretKey sk = lookupKey();
            if (sk == null) { lastGetError = "no_key"; return null; }
            Cipher cipher = Cipher.getInstance(CIPHER);
            // Altered or mismatched data makes doFinal fail its 128-bit tag check and throw, so
            // get returns null.
            cipher.init(Cipher.DECRYPT_MODE, sk,
                new GCMParameterSpec(128,
                    Base64.decode(ivB, Base64.NO_WRAP)));
            return new String(cipher.doFinal(
                Base64.decode(dataB, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        } catch (Throwable t) {
            lastGetError = t.getClass().getSimpleName();
            return null;
        }
    }
}

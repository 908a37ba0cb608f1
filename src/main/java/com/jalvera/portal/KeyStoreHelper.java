package com.jalvera.portal;

import android.content.Context;
import android.util.Base64;

import com.jalvera.portal.common.Logger;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of account names for the Account columns of the database. Rows are looked up
 * by the encrypted value, so the same name must always give the same text: one AES key and one
 * IV are made on first use and kept through SharedPreferencesHelper, and the result is Base64
 * without line breaks. decrypt inverts encrypt; either gives null when the input can't be
 * handled.
 */
public class KeyStoreHelper {
    private static final String TAG = "jalvera.portal.KeyStoreHelper";
    private static final String PREFS_AES_KEY = "aes_key";
    private static final String PREFS_AES_IV = "aes_iv";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec mKey;
    private final IvParameterSpec mIV;

    public KeyStoreHelper(Context context, SharedPreferencesHelper preferencesHelper) {
        String strKey;
        String strIV;
        // Two helpers made at once must not each store a key of their own.
        synchronized (KeyStoreHelper.class) {
            strKey = preferencesHelper.getString(PREFS_AES_KEY);
            strIV = preferencesHelper.getString(PREFS_AES_IV);
            if (strKey == null || strIV == null) {
                Logger.getInstance().d(TAG, "create AES key");
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                    keyGenerator.init(256);
                    strKey = Base64.encodeToString(keyGenerator.generateKey().getEncoded(), Base64.NO_WRAP);
                } catch (Exception e) {
                    throw new IllegalStateException("no AES key generator", e);
                }
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                strIV = Base64.encodeToString(iv, Base64.NO_WRAP);
                preferencesHelper.putString(PREFS_AES_KEY, strKey);
                preferencesHelper.putString(PREFS_AES_IV, strIV);
            }
        }
        mKey = new SecretKeySpec(Base64.decode(strKey, Base64.NO_WRAP), "AES");
        mIV = new IvParameterSpec(Base64.decode(strIV, Base64.NO_WRAP));
    }

    public String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, mIV);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "encrypt failed: " + e);
            return null;
        }
    }

    public String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, mIV);
            byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "decrypt failed: " + e);
            return null;
        }
    }
}

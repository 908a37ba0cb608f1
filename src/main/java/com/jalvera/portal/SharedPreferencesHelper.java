package com.jalvera.portal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file in which KeyStoreHelper keeps its key material.
 */
public class SharedPreferencesHelper {
    private static final String KEYSTORE_PREFS = "keystore_prefs";

    private final SharedPreferences mPreferences;

    public SharedPreferencesHelper(Context context) {
        mPreferences = context.getSharedPreferences(KEYSTORE_PREFS, Context.MODE_PRIVATE);
    }

    String getString(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * Written at once (commit), since rows encrypted with a lost key can no longer be found.
     */
    void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }
}

// Stand-in for the Play licensing library's PreferenceObfuscator: the values are kept in the preferences as they are.
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {

    private final SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences preferences, AESObfuscator obfuscator) {
        mPreferences = preferences;
    }

    /**
     * Kept until commit().
     */
    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, value);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }

    /**
     * Removes every stored value at once.
     */
    public void clearall() {
        mPreferences.edit().clear().commit();
        mEditor = null;
    }
}

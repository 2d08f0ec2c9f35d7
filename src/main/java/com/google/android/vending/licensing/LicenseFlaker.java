package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

public class LicenseFlaker {

    public static final String LVL_DATA = "input";
    public static final String LVL_SIGNATURE = "result";

    public static void clearSign(Context context)
    {
        PreferenceObfuscator pref = po(context);
        pref.clearall();
    }

    public static String getKackFile()
    {
        return "tpl";
    }

    public static AESObfuscator obf(Context context) {
        // Placeholder salt; supply the real value.
        byte[] SALT = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0
        };

        // The device string joins ANDROID_ID, a fixed text and Build.MODEL, so it changes whenever
        // either device value changes.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "TRAMS" + Build.MODEL;
        AESObfuscator aesObfuscator = new AESObfuscator(SALT, context.getPackageName(), deviceId);
        return aesObfuscator;
    }

    public static PreferenceObfuscator po(Context context) {
        String kackFile = getKackFile();
        AESObfuscator aesObfuscator = obf(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences(kackFile, Context.MODE_PRIVATE);
        PreferenceObfuscator pref = new PreferenceObfuscator(sharedPreferences, aesObfuscator);
        return pref;
    }

    /**
     * Returns true only when both values are non-null and have been written and committed; a null
     * for either leaves the store untouched and returns false.
     */
    public static boolean signToPref(String signedData, String signature, Context context) {

        boolean retVal = false;

        if (signedData != null && signature != null) {

            PreferenceObfuscator pref = po(context);
            pref.putString(LVL_DATA, signedData);
            pref.putString(LVL_SIGNATURE, signature);
            pref.commit();
            retVal = true;
        }

        return retVal;

    }

}

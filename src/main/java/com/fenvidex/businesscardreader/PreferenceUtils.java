package com.fenvidex.businesscardreader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/*
 * Values of the settings screen (PreferenceActivity keys) in the default SharedPreferences.
 */
public class PreferenceUtils {

    // OCR language used while the user has chosen none
    private static final String DEFAULT_RECOGNITION_LANGUAGE = "English";

    public static boolean getBooleanFlag(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void setBooleanFlag(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /*
     * Languages picked in the ListPreferenceMultiSelect, comma separated ("English,German").
     */
    public static String getRecognitionLanguages(Context context, String key) {
        String languages = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        if (TextUtils.isEmpty(languages)) {
            return DEFAULT_RECOGNITION_LANGUAGE;
        }
        return languages;
    }
}

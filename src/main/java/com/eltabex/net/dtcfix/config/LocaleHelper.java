package com.eltabex.net.dtcfix.config;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (pref_key_language, e.g. "de_DE") to a context and
 * keeps it in Global.LOCALE_DIL, which the screens match to pick the description column.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "pref_key_language";

    /**
     * Returns context in the stored language. With none stored, the device's language is used.
     */
    public static Context onAttach(Context context) {
        String dil = PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, Locale.getDefault().toString());
        return updateResources(context, dil);
    }

    /**
     * Stores dil (language_REGION) as the chosen language and returns context in it.
     */
    public static Context setLocale(Context context, String dil) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, dil).apply();
        return updateResources(context, dil);
    }

    private static Context updateResources(Context context, String dil) {
        Global.LOCALE_DIL = dil;
        String[] parca = dil.split("_");
        Locale locale = parca.length > 1 ? new Locale(parca[0], parca[1]) : new Locale(dil);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}

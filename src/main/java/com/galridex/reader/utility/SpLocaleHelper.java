/*
 * Reads the language code of a context's configuration, and switches to a given language both in
 * place and through a returned context.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Reads and applies the app's language.
 */
public class SpLocaleHelper {

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Callers that wrap a base context should use the returned context; the in-place update
        // covers resources that already exist.
        return context.createConfigurationContext(configuration);
    }
}

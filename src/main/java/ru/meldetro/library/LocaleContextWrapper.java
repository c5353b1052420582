/*
 * Wraps a Context so its resources use the language saved under "defaultLanguage" in the default
 * shared preferences, and also sets the JVM default locale.
 */
package ru.meldetro.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

import ru.meldetro.meldetro.R;

public class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrapWithLocale(Context context) {
        String newLocale = PreferenceManager.getDefaultSharedPreferences(context).getString("defaultLanguage", "");
        // Returns the base unchanged when no language is saved, when the saved one is not "en",
        // "kk" or "ru", or when it equals the string resource local.
        if (newLocale.length() == 0 || (!newLocale.equals("en") && !newLocale.equals("kk") && !newLocale.equals("ru")) || newLocale.equals(context.getString(R.string.local))) return new LocaleContextWrapper(context);

        Configuration config = context.getResources().getConfiguration();
        Locale locale = new Locale(newLocale);
        // Changes the process-wide default locale, not only this context.
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setConfigurationLocale(config, locale);
        } else {
            setLegacyLocale(config, locale);
        }

        // From JELLY_BEAN_MR1 on, a new context is built from the config; older versions update
        // the base context's Resources in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = context.createConfigurationContext(config);
        } else {
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }

        return new LocaleContextWrapper(context);
    }

    public static void setLegacyLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }

    /**
     * The annotation only silences lint, so callers must guard with a version check, as
     * wrapWithLocale does.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void setConfigurationLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }
}

/*
 * Builds a context whose configuration carries the given language's locale and layout direction,
 * so resources fetched through it resolve in that language.
 */
package app.share.lib.core.locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources resolve in the given language.
 */
public class LocaleHelper {

    public static Context wrap(Context context, String language) {
        Locale locale = new Locale(language);
        // This also changes the process-wide default locale, so later Locale.getDefault() callers
        // see the new language too, not only the returned context.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }
}

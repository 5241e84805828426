/*
 * Builds the base context that activities use, carrying the language stored under "locale" in the
 * "kiwisettings" preferences. The value "system", which is also the default, leaves the device
 * configuration untouched. Any other value becomes a Locale that is set as the JVM default and
 * written into a configuration context, and the result is wrapped in this class.
 */
package nl.priravan.kiwi;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    // Set Config on creation of activity
    public static ContextWrapper wrapContext(Context activityContext) {
        Context context = activityContext;
        SharedPreferences sharedPrefs = context.getSharedPreferences("kiwisettings", MODE_PRIVATE);
        // The stored value is passed to new Locale as a language code, e.g. "nl" gives
        // Locale("nl").
        String localeFromPref = sharedPrefs.getString("locale", "system");
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (!localeFromPref.equals("system")) {
            Locale locale = new Locale(localeFromPref);
            // Changes the default for the whole process, so locale-aware formatting elsewhere also
            // follows the setting.
            Locale.setDefault(locale);
            setConfigLocale(configuration, locale);
            // The configuration came from getResources, so the new locale is applied to a separate
            // context built from it rather than only to the base context.
            context = activityContext.createConfigurationContext(configuration);
        }
        return new LocaleContextWrapper(context);
    }

    // Set locale based on API level
    private static void setConfigLocale(Configuration configuration, Locale locale){
        // From API 24 on the setter is used; older releases only have the public locale field.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
    }

}

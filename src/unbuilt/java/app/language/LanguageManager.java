/*
 * Picks a language source once, at construction: if "PREFS_OS_LANGUAGE" read with a null default
 * is present, later lookups go to the preferences, otherwise to DefaultLanguageProvider.
 */
package app.language;

import com.onesignal.i2_2;

public class LanguageManager {

    private LanguageProvider provider;

    private static LanguageManager instance;

    public LanguageManager(i2_2 oneSignalPreferences) {
        // The most recently constructed manager is the one getInstance returns; before any is
        // constructed it returns null.
        instance = this;

        String language = oneSignalPreferences.e(oneSignalPreferences.f(), "PREFS_OS_LANGUAGE", null);

        provider = language != null
                ? new PrefsLanguageProvider(oneSignalPreferences)
                : new DefaultLanguageProvider();
    }

    public static LanguageManager getInstance() {
        return instance;
    }

    public String getLanguage() {
        return provider.getLanguage();
    }
}

/*
 * Reads "PREFS_OS_LANGUAGE" from the preferences on every call, passing "en" as the default, so a
 * value changed after construction is seen.
 */
package app.language;

import com.onesignal.i2_2;

public class PrefsLanguageProvider implements LanguageProvider {

    private final i2_2 preferences;

    public PrefsLanguageProvider(i2_2 preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getLanguage() {
        return preferences.e(
                preferences.f(),
                "PREFS_OS_LANGUAGE", "en"
        );
    }
}

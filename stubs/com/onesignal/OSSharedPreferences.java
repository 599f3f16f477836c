// Stand-in for OneSignal's com.onesignal.OSSharedPreferences (the SDK's preference store).
package com.onesignal;

public interface OSSharedPreferences {
    String getPreferencesName();

    String getString(String prefsName, String key, String defValue);
}

// Stand-in for Firebase Remote Config (not served here): one config value in its string form.
package com.google.firebase.remoteconfig;

import java.util.Locale;

public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    /** "" when the key has no value. */
    public String asString() {
        return value == null ? "" : value;
    }

    /**
     * 1, true, t, yes, y, on read as true; 0, false, f, no, n, off and "" as false; a missing
     * value is false; anything else throws IllegalArgumentException.
     */
    public boolean asBoolean() {
        if (value == null) {
            return false;
        }
        switch (value.trim().toLowerCase(Locale.US)) {
            case "1": case "true": case "t": case "yes": case "y": case "on":
                return true;
            case "0": case "false": case "f": case "no": case "n": case "off": case "":
                return false;
            default:
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
        }
    }

    /** 0 when the key has no value or the value is ""; a value that is not a number throws IllegalArgumentException. */
    public long asLong() {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
        }
    }
}

package com.velvatec.tablet;

import org.json.JSONObject;

/**
 * UI strings that Odoo serves for one language, keyed by resource name. UiKit.t prefers them over
 * the bundled strings while their language matches the device's.
 */
public final class RemoteStrings {
    private static volatile String language = "";
    private static volatile JSONObject strings = new JSONObject();

    private RemoteStrings() {}

    /** Replaces every string at once; a null map clears them. */
    public static void set(String languageCode, JSONObject values) {
        strings = values == null ? new JSONObject() : values;
        language = values == null || languageCode == null ? "" : languageCode;
    }

    public static String language() {
        return language;
    }

    /** The string for a resource name, or null when Odoo has none. */
    public static String get(String name) {
        String value = strings.optString(name, "");
        return value.isEmpty() ? null : value;
    }
}

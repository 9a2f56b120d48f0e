package com.velvatec.tablet.ui;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/** Application-scoped locale state and locale tag conversion. */
public final class L10n {
    private static final String PREFS = "movi";
    private static final String KEY = "language";
    /**
     * Same value that locale() returns for an empty tag.
     */
    public static final String DEFAULT = "es_ES";

    private L10n() {}

    /** Persists an override; a null or empty tag clears it. */
    public static void set(Context ctx, String tag) {
        if (tag == null || tag.isEmpty()) {
            preferences(ctx).edit().remove(KEY).apply();
        } else {
            preferences(ctx).edit().putString(KEY, tag).apply();
        }
    }

    /** The explicit override, or null when following the system locale. */
    public static String override(Context ctx) {
        try {
            String tag = preferences(ctx).getString(KEY, null);
            // A stored empty string is read the same as no override.
            return tag == null || tag.isEmpty() ? null : tag;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * The locale the app renders: the override if set, otherwise the first
     * configured locale, falling back to {@link #DEFAULT}.
     */
    public static String current(Context ctx) {
        String tag = override(ctx);
        if (tag != null) return tag;
        try {
            Configuration configuration = ctx.getResources().getConfiguration();
            Locale locale = configuration.getLocales().get(0);
            if (locale != null && !locale.getLanguage().isEmpty()) {
                // Built with "_", for example "en_US", the same form that language() and locale()
                // split on.
                return locale.getCountry().isEmpty()
                    ? locale.getLanguage()
                    : locale.getLanguage() + "_" + locale.getCountry();
            }
        } catch (Exception ignored) {}
        return DEFAULT;
    }

    /** The ISO-639 language part of a tag ("es_GT" -> "es"). */
    public static String language(String tag) {
        if (tag == null) return "";
        int cut = tag.indexOf('_');
        // "_" is looked for first, so "en_US" and "en-US" both give "en"; a tag without either is
        // returned whole.
        if (cut < 0) cut = tag.indexOf('-');
        return cut < 0 ? tag : tag.substring(0, cut);
    }

    /** Persists the override and applies it (immediately on Android 13+). */
    public static void choose(Activity activity, String tag) {
        set(activity, tag);
        // The LocaleManager path returns without recreating the activity; every other path
        // recreates it to rebuild its views. A null or empty tag clears the app locales, so the
        // system language is followed again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = activity.getSystemService(LocaleManager.class);
            if (manager != null) {
                manager.setApplicationLocales(tag == null || tag.isEmpty()
                    ? LocaleList.getEmptyLocaleList()
                    : LocaleList.forLanguageTags(locale(tag).toLanguageTag()));
                return;
            }
        }
        activity.recreate();
    }

    private static SharedPreferences preferences(Context ctx) {
        // The application context is used so every caller reads and writes the same "movi" file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "en-US"/"en_US" -> Locale(en, US); "en" -> Locale(en). */
    public static Locale locale(String tag) {
        String value = tag == null ? "" : tag.trim();
        if (value.isEmpty()) return new Locale("es", "ES");
        // Only the first two parts are used, so "es_ES_x" gives Locale(es, ES).
        String[] parts = value.split("[_-]");
        return parts.length >= 2 && !parts[1].isEmpty()
            ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}

/*
 * The chosen display name is stored and mapped to a Locale by its index in LANGUAGES, and that
 * locale is pushed into a Resources configuration. changeLanguage saves the name, updates both the
 * application's resources and the given context's resources, then notifies registered listeners.
 * onActivityCreate reapplies a stored choice to each new activity.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.drasano.idepstech.interfaces.OnLanguageChangedListener;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app language, chosen by display name and stored in SharedPreferences. Until one is chosen
 * the system locale decides.
 */
public class MultiLanguageUtil {
    private static final String PREFS = "language";
    private static final String KEY = "language";
    // Same order as LOCALES.
    private static final List<String> LANGUAGES = Arrays.asList("English", "中文");
    private static final Locale[] LOCALES = {Locale.ENGLISH, Locale.CHINESE};
    /**
     * A set, so a listener added twice is notified once. Copy-on-write, so a listener may remove
     * itself while being notified.
     */
    private static final Set<OnLanguageChangedListener> listeners = new CopyOnWriteArraySet<>();

    public static List<String> getSupportLanguages() {
        return LANGUAGES;
    }

    private static String getStored(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }

    public static String getCurLanguage(Context context) {
        String language = getStored(context);
        if (language != null) return language;
        Locale system = Resources.getSystem().getConfiguration().locale;
        // With nothing stored, a system language of Chinese gives "中文" (index 1), and any other
        // language gives "English".
        return LANGUAGES.get(Locale.CHINESE.getLanguage().equals(system.getLanguage()) ? 1 : 0);
    }

    public static void changeLanguage(Context context, String language) {
        // SharedPreferences apply() updates the in-memory values at once and writes to disk in the
        // background, so getStored sees the new name immediately.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language).apply();
        // The application and the given context hold separate Resources, so each is updated in
        // turn.
        apply(context.getApplicationContext().getResources(), language);
        apply(context.getResources(), language);
        for (OnLanguageChangedListener listener : listeners) {
            listener.onLanguageChanged();
        }
    }

    /**
     * Call from onCreate before the views are inflated.
     */
    public static void onActivityCreate(Activity activity) {
        String language = getStored(activity);
        // With nothing stored, the activity keeps the system locale.
        if (language != null) apply(activity.getResources(), language);
    }

    private static void apply(Resources resources, String language) {
        int index = LANGUAGES.indexOf(language);
        Configuration config = new Configuration(resources.getConfiguration());
        // An unknown name gives index -1, which Math.max turns into 0, so it falls back to
        // English.
        config.setLocale(LOCALES[Math.max(index, 0)]);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void addLanguageChangedListener(OnLanguageChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OnLanguageChangedListener listener) {
        listeners.remove(listener);
    }
}

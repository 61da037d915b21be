/*
 * Checks the translation bundles and the saved language choice. Each non-English locale in
 * Constants.availableLocales must have exactly the base file's keys, and the same %s, %d and %%
 * placeholders in the same order for every key. Texts read by the tasks must also come through
 * MessageFormat unchanged apart from doubled quotes. The second test saves each language in turn
 * and checks that the bundle built from App.getPreferredLocale with UTF8Control gives that
 * language's file's quit text.
 */
package com.daldenix.wmextractor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daldenix.wmextractor.utils.Constants;
import com.daldenix.wmextractor.utils.UTF8Control;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * Job 15: every offered language has its texts, and the saved language is the one loaded at the
 * next start.
 */
class LanguageTest {

    /**
     * Read by the tasks through AbstractWMTask.getString, which passes them through MessageFormat.
     */
    private static final Set<String> TASK_KEYS = Set.of("parsing.backup", "building.tree.s", "extracting", "cancelled", "extracting.d.d.items",
            "compressing.d.out.of.d", "media.compression", "google.drive.folder", "s.upload", "checking.if.s.available.already.on.google.drive",
            "already.available.on.google.drive.s", "checking.available.space.on.google.drive", "uploading.s", "initializing.upload",
            "starting.upload", "uploading.d", "uploaded");

    /**
     * Reads the file as UTF-8, because Properties.load with a plain InputStream assumes
     * ISO-8859-1. A missing resource ends in an exception, failing the test.
     */
    private static Properties load(String name) throws Exception {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(LanguageTest.class.getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8));
        return properties;
    }

    /**
     * Returns the placeholders in order of appearance, e.g. "%s of %d" gives [%s, %d]. Comparing
     * these lists catches a translation that drops, adds or reorders one.
     */
    private static List<String> placeholders(String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile("%[sd%]").matcher(text);
        while (matcher.find()) {
            found.add(matcher.group());
        }
        return found;
    }

    @Test
    void everyOfferedLanguageHasEveryKeyWithItsPlaceholders() throws Exception {
        Properties base = load("wmextractor.properties");
        for (Locale locale : Constants.availableLocales) {
            // English texts live in the base file itself.
            if (locale.getLanguage().equals("en")) {
                continue;
            }
            Properties translated = load("wmextractor_" + locale.getLanguage() + ".properties");
            // Any key missing from, or extra in, a translation fails here, named by its locale.
            assertEquals(base.keySet(), translated.keySet(), locale.toString());
            for (String key : base.stringPropertyNames()) {
                String text = translated.getProperty(key);
                assertEquals(placeholders(base.getProperty(key)), placeholders(text), locale + " " + key);
                if (TASK_KEYS.contains(key)) {
                    // MessageFormat turns '' into a single quote and drops a lone quote, since
                    // that opens quoted text. A task text written as l'x would come out as lx and
                    // differ from the expected text.
                    assertEquals(text.replace("''", "'"), MessageFormat.format(text, new Object[0]), locale + " " + key);
                }
            }
        }
    }

    @Test
    void theSavedLanguageIsTheOneLoadedAtTheNextStart() throws Exception {
        // Restored in finally, together with removing the saved language, so later tests see
        // neither change.
        Locale before = Locale.getDefault();
        try {
            for (Locale locale : Constants.availableLocales) {
                // Saved the way the program stores the choice, then read back below as at the next
                // start.
                App.savePreference("language", locale.getLanguage());
                // Built as at start: from the preferred locale, with UTF8Control reading the
                // files.
                ResourceBundle bundle = ResourceBundle.getBundle("wmextractor", App.getPreferredLocale(), new UTF8Control());
                // English maps to the base file, every other language to
                // wmextractor_<language>.properties.
                String file = locale.getLanguage().equals("en") ? "wmextractor.properties" : "wmextractor_" + locale.getLanguage() + ".properties";
                // quit is compared as a sample key whose text differs between the files.
                assertEquals(load(file).getProperty("quit"), bundle.getString("quit"), locale.toString());
            }
        } finally {
            Preferences.userNodeForPackage(App.class).remove("language");
            Locale.setDefault(before);
        }
    }
}

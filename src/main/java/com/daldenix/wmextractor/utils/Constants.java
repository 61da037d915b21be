/*
 * Holds shared constants: the ten offered UI locales, app names, analytics and error-reporting
 * settings, default folder and file names, preference keys, help page addresses, and bundled APK
 * paths paired with their package names. All members are static and final, so callers read them
 * without making an instance.
 */
package com.daldenix.wmextractor.utils;

import java.util.Locale;

public class Constants {
    /**
     * Some entries give only a language and others a language plus region, so lookups that match
     * on region find these the way they are built.
     */
    public static final Locale[] availableLocales = new Locale[]{
        new Locale.Builder().setLanguage("en").build(),
        new Locale.Builder().setLanguage("de").setRegion("DE").build(),
        new Locale.Builder().setLanguage("it").build(),
        new Locale.Builder().setLanguage("es").setRegion("ES").build(),
        new Locale.Builder().setLanguage("hi").setRegion("IN").build(),
        new Locale.Builder().setLanguage("fr").build(),
        new Locale.Builder().setLanguage("nl").setRegion("NL").build(),
        new Locale.Builder().setLanguage("pt").setRegion("BR").build(),
        new Locale.Builder().setLanguage("ru").setRegion("RU").build(),
        new Locale.Builder().setLanguage("zh").setRegion("CN").build()
    };

    public static final String APP_NAME = "DaldeNix Extractor";
    /**
     * Used as the analytics event category for every event sent by the manifest upload flow.
     */
    public static final String SHORT_NAME = "wmextractor";
    public static final String SENTRY_URL = "https://<public_key>:<secret_key>@sentry.io/<project_id>";
    public static final String GOOGLE_ANALYTICS_ID = "<google_analytics_id>";

    public static final String TARGET_FOLDER_DEFAULT_NAME = "Extracted from iTunes backup";
    /**
     * Default name of the Google Drive target folder, as opposed to TARGET_FOLDER_DEFAULT_NAME for
     * local output.
     */
    public static final String TARGET_GDRIVE_FOLDER_DEFAULT_NAME = "DaldeNix";
    public static final String CHATSTORAGE = "ChatStorage.sqlite";
    public static final String MEDIA_ZIP = "Media.zip";
    /**
     * Both paths are relative, so they resolve against the process's working directory unless a
     * caller makes them absolute.
     */
    public static final String TOKENS_DIRECTORY_PATH = "tokens";
    public static final String CREDENTIALS_FILE_PATH = "credentials.json";

    /**
     * Drive's MIME type that marks an item as a folder rather than a file, used when creating or
     * matching folders.
     */
    public static final String MIME_GDRIVE_FOLDER = "application/vnd.google-apps.folder";

    /**
     * These strings are storage keys, so renaming one leaves any value already saved under the old
     * key unread.
     */
    public static final String PREFS_LOW_PERFORMANCE_MODE = "lowPerformanceMode";
    public static final String PREFS_LANGUAGE = "language";
    public static final String IGNORE_EXTRACTION_ERRORS_MODE = "ignoreExtractionErrors";
    public static final String W4B_MODE = "w4bMode";
    public static final String PREFS_EXTRACTION_FOLDER = "extractionFolder";

    public static final String LOGFILE = "wmextractor.log";

    public static final String FONTAWESOME_FONT = "fontawesome-free-581.otf";

    public static final String URL_HOW_MOVE_CHATSTORAGE = "https://www.chatmover.example/faq/how-move-chatstoragesqlite-your-pc-android-device";
    public static final String URL_WMEXTRACTOR_OSX = "https://www.chatmover.example/faq/extractor-mac-osx";
    public static final String URL_UNENCRYPTED_ITUNES_BACKUP = "http://www.chatmover.example/faq/how-get-unencrypted-itunes-backup";
    public static final String URL_MALFORMED_ITUNES_BACKUP = "https://www.chatmover.example/faq/how-fix-malformed-itunes-backup";
    public static final String URL_POST_EXTRACTION = "https://www.chatmover.example/faq/how-migrate-through-google-drive";
    public static final String URL_CONTACT_US = "https://www.chatmover.example/contact";

    /**
     * Each APK path is a relative path paired with the package name on the next line, so the two
     * must change together.
     */
    public static final String APK_WHATSAPP = "apk/whatsapp.apk";
    public static final String APK_WHATSAPP_NAMESPACE = "com.whatsapp";
    public static final String APK_UIAUTOMATOR_APP  = "apk/android-uiautomator-server-debug.apk";
    public static final String APK_UIAUTOMATOR_APP_NS = "com.github.uiautomator";
    public static final String APK_UIAUTOMATOR_TEST = "apk/android-uiautomator-server-debug-androidTest.apk";
    public static final String APK_UIAUTOMATOR_TEST_NS = "com.github.uiautomator.test";
    /**
     * An integer threshold kept beside the APK settings.
     */
    public static final int ANDROID_LEVEL = 26;

}

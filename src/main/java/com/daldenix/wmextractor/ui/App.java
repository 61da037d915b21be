/*
 * Starts the JavaFX desktop app: main sets a sort property and launches, then start stores the
 * stage, sets up logging to Sentry and a log file, loads and shows the localized main.fxml screen,
 * and begins Google Analytics tracking. The resource bundle's locale is chosen when the class
 * loads, from the saved language preference or else the ControlsFX locale. Preferences live in the
 * per-user node for this package. Closing the window closes any notification stage, sends a
 * session-end hit and ends the JVM.
 */
package com.daldenix.wmextractor.ui;

import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;
import com.daldenix.wmextractor.utils.Constants;
import com.daldenix.wmextractor.utils.SystemCommons;
import com.daldenix.wmextractor.utils.UTF8Control;
import com.daldenix.wmextractor.utils.WMRequestParameterDiscoverer;

import impl.org.controlsfx.i18n.Localization;

import io.sentry.Sentry;
import io.sentry.jul.SentryHandler;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.SystemUtils;

public class App extends Application {
    public static final String APP_NAME = "DaldeNix Extractor";

    /**
     * Assigned in setupLogging, so it stays null until start has run.
     */
    public static Logger LOG;

    /**
     * Assigned near the end of start, after the stage is shown; the close handler relies on it.
     */
    public static GoogleAnalytics ga;

    /**
     * Initialized when the class loads, before start, so getPreferredLocale may already have
     * changed the JVM default locale by then.
     */
    public static ResourceBundle bundle = ResourceBundle.getBundle("wmextractor", getPreferredLocale(), new UTF8Control());

    private static Stage primaryStage;

    /**
     * A saved language tag also becomes the default locale, so later locale-sensitive code follows
     * the user's choice.
     */
    static Locale getPreferredLocale() {
        final String localeTag = getPreference(Constants.PREFS_LANGUAGE);
        if (localeTag != null) {
            final Locale locale = getLocaleForLanguageTag(localeTag);
            Locale.setDefault(locale);
            return locale;
        }
        return Localization.getLocale();
    }

    /**
     * Maps a bare language tag to a language and country pair: "zh" gives zh_CN, while "de" falls
     * to the default branch and gives de_DE.
     */
    private static Locale getLocaleForLanguageTag(String localeTag) {
        switch (localeTag) {
            case "zh":
                return new Locale(localeTag, "CN");
            case "pt":
                return new Locale(localeTag, "BR");
            case "hi":
                return new Locale(localeTag, "IN");
            default:
                System.out.println("Creating locale from " + localeTag);
                return new Locale(localeTag, localeTag.toUpperCase());
        }
    }

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Stores the stage in the static field that getPrimaryStage returns.
     */
    private void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * Without the sentry.release property this returns "debug".
     */
    public static String getRelease() {
        return System.getProperty("sentry.release", "debug");
    }

    public static void main(String[] args) {
        // Makes Arrays and Collections sorting use the legacy merge sort. It is set before launch
        // so it is in place before the first sort in the JVM.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        launch(args);
    }

    /**
     * Failures are printed and swallowed, so a preference that cannot be stored is lost silently;
     * the getters below do not catch.
     */
    public static void savePreference(String key, boolean value) {
        try {
            final Preferences prefs = Preferences.userNodeForPackage(App.class);
            prefs.putBoolean(key, value);
        } catch (Exception ex) {
            System.out.println("Unable to save preference " + key);
        }
    }

    public static void savePreference(String key, String value) {
        try {
            final Preferences prefs = Preferences.userNodeForPackage(App.class);
            prefs.put(key, value);
        } catch (Exception ex) {
            System.out.println("Unable to save preference " + key);
        }
    }

    /**
     * Returns false when the key was never saved.
     */
    public static boolean getBooleanPreference(String key) {
        final Preferences prefs = Preferences.userNodeForPackage(App.class);
        return prefs.getBoolean(key, false);
    }

    /**
     * Returns null when the key is absent, which getPreferredLocale uses to detect no saved
     * language.
     */
    public static String getPreference(String key) {
        final Preferences prefs = Preferences.userNodeForPackage(App.class);
        return prefs.get(key, null);
    }

    public static void saveLowPerformanceMode(boolean enabled) {
        savePreference(Constants.PREFS_LOW_PERFORMANCE_MODE, enabled);
    }

    /**
     * This overload can only switch the mode on.
     */
    public static void saveLowPerformanceMode() {
        saveLowPerformanceMode(true);
    }

    public static boolean isLowPerformanceMode() {
        return getBooleanPreference(Constants.PREFS_LOW_PERFORMANCE_MODE);
    }


    /**
     * For example "DaldeNix Extractor debug logs" when no release property is set.
     */
    public static String getAppTitle() {
        return APP_NAME + " " + getRelease() + " logs";
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        setPrimaryStage(primaryStage);
        // The format prints date, time, the level padded to seven characters, then the message.
        // SimpleFormatter reads this property once, so it must be set before the file handler's
        // formatter is created.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$-7s] %5$s %n");
        setupLogging();
        final FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("main.fxml"));
        // Lets %key references in main.fxml resolve against the localized bundle.
        loader.setResources(bundle);
        Parent root = loader.load();
        // The controller is only available after load() has run.
        MainController controller = loader.getController();
        controller.setPrimaryStage(primaryStage);
        primaryStage.setScene(new Scene(root));
        primaryStage.setTitle(APP_NAME);
        primaryStage.setResizable(false);
        primaryStage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("logo.png")));
        primaryStage.show();
        // The discoverer supplies extra request parameters for every hit sent through this
        // instance.
        ga = GoogleAnalytics.builder()
                .withConfig(new GoogleAnalyticsConfig()
                        .setRequestParameterDiscoverer(new WMRequestParameterDiscoverer()))
                .withTrackingId("UA-XXXXXXXX-X")
                .withAppName(App.APP_NAME)
                .withAppVersion(getRelease())
                .build();
        // Both startup hits are sent asynchronously so they do not hold up the UI thread.
        ga.screenView().sessionControl("start").sendAsync();
        ga.pageView().documentTitle("startup").documentPath("startup").sendAsync();
        primaryStage.setOnCloseRequest(event -> {
            if (AbstractController.notificationStage != null) {
                AbstractController.notificationStage.close();
            }
            try {
                // Sent synchronously so the end hit goes out before the JVM is stopped. Any
                // failure is ignored so that closing still proceeds.
                ga.screenView().sessionControl("end").send();
            } catch (Exception ignored) {
            }
            // System.exit ends the process even if other non-daemon threads are still running.
            Platform.exit();
            System.exit(0);
        });
    }

    private void setupLogging() {
        // The DSN comes from the sentry.dsn system property. The scope tags are added to the
        // events sent after this point.
        Sentry.init(System.getProperty("sentry.dsn", ""));
        Sentry.configureScope(scope -> {
            scope.setTag("os_version", SystemUtils.OS_VERSION);
            scope.setTag("java_version", SystemUtils.JAVA_VERSION);
        });
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$-7s] %5$s %n");
        try {
            // Loads the SQLite JDBC driver class so it registers with DriverManager; if it is
            // absent, startup carries on.
            Class.forName("org.sqlite.JDBC");
        } catch (Exception ignored) {
        }
        try {
            LOG = Logger.getLogger(APP_NAME);
            LOG.setLevel(Level.ALL);

            SentryHandler sentryHandler = new SentryHandler();
            // The logger accepts every level, but only SEVERE records reach Sentry.
            sentryHandler.setLevel(Level.SEVERE);
            LOG.addHandler(sentryHandler);

            try {
                // If the log file cannot be opened, the error is swallowed and logging continues
                // through the remaining handlers.
                FileHandler handler = new FileHandler(SystemCommons.getLogFile().getAbsolutePath());
                handler.setFormatter(new SimpleFormatter());
                handler.setLevel(Level.ALL);
                LOG.addHandler(handler);
            } catch (Exception ex) {
            }
            LOG.info("Running on Java " + System.getProperty("java.version"));
            LOG.info("User-agent: " + WMRequestParameterDiscoverer.buildUserAgentString());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Error setting up loggers: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
    }
}

/*
 * Runs Drive sign-in, folder lookup and uploads against a local Drive server process on port 8089,
 * which keeps each uploaded file's bytes under STORE so a test can compare them with the local
 * file. signIn starts that process and points the program at it through the google.drive.url
 * property. It then asks a GoogleDriveController for a Drive client on another thread, because
 * sign-in waits for the consent redirect that consent plays once port 7777 listens. The resulting
 * client in drive is shared by every test, and test files are written into the program's
 * extraction folder. dialog and press work the JavaFX dialogs by their localized header and their
 * button role.
 */
package com.daldenix.wmextractor.ui;

import static com.daldenix.wmextractor.TestSupport.await;
import static com.daldenix.wmextractor.TestSupport.onFx;
import static com.daldenix.wmextractor.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldenix.wmextractor.TestSupport;
import com.daldenix.wmextractor.tasks.FolderCompressorWorker;
import com.daldenix.wmextractor.tasks.GoogleDriveFolderGetterWorker;
import com.daldenix.wmextractor.tasks.GoogleDriveUploadWorker;
import com.daldenix.wmextractor.utils.SystemCommons;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 9 and 10 against the Google Drive stand-in of stubs/, through the controller's own sign-in
 * and Drive client, the workers it starts, and the upload window's dialogs.
 */
class GoogleDriveTest {

    /**
     * Passed to the server as its storage limit; 200,000 bytes is 195.3 KB (200000 / 1024 =
     * 195.31), the size the refusal message in the first test expects.
     */
    private static final long QUOTA = 200_000;
    /**
     * The server keeps each uploaded file here under its Drive id, which is how stored reads the
     * server's copy back.
     */
    private static final Path STORE = Path.of("target/drive-stand-in");

    /**
     * The server's process, started in signIn and destroyed in stop.
     */
    private static Process standIn;
    /**
     * Set once in signIn and shared by every test, so all tests act as the same signed-in user.
     */
    private static Drive drive;

    @BeforeAll
    static void signIn() throws Exception {
        TestSupport.start();
        // Both folders are cleared so that nothing from an earlier run is left. The new server
        // process knows none of the tokens it issued before, so a stored token would fail to
        // refresh instead of leading to a fresh sign-in.
        FileUtils.deleteDirectory(STORE.toFile());
        FileUtils.deleteDirectory(SystemCommons.getTokenFolder());
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/google-drive/GoogleDriveStandIn.java",
                "8089", STORE.toString(), String.valueOf(QUOTA)).redirectErrorStream(true).redirectOutput(new java.io.File("target/drive-stand-in.log")).start();
        // Set before the controller below is created.
        System.setProperty("google.drive.url", "http://localhost:8089/");
        // Blocks for up to 30 seconds (300 tries, 100 ms apart) until the server accepts
        // connections.
        waitForPort(8089);

        // getDriveService is called off the test thread, since it cannot finish until consent has
        // sent the browser's redirect. Checked exceptions are wrapped so the supplier compiles,
        // and they resurface from signedIn.get.
        CompletableFuture<Drive> signedIn = CompletableFuture.supplyAsync(() -> {
            try {
                return new GoogleDriveController().getDriveService();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // 7777 is the callback port named in consent's redirect_uri; consenting before it listens
        // would send the code nowhere.
        waitForPort(7777);
        consent();
        // Waits at most 30 seconds for the sign-in thread and rethrows its failure wrapped in an
        // ExecutionException.
        drive = signedIn.get(30, TimeUnit.SECONDS);
    }

    /**
     * What the user's browser does: the consent page sends it back to the program with a code.
     */
    private static void consent() throws Exception {
        // The server answers the consent URL with a 302 whose Location is the redirect_uri plus a
        // fresh code.
        HttpURLConnection consent = (HttpURLConnection) new URL("http://localhost:8089/o/oauth2/auth?redirect_uri=http://localhost:7777/Callback")
                .openConnection();
        // Redirects are not followed, so the Location header can be read and opened separately.
        consent.setInstanceFollowRedirects(false);
        // Reading the header sends the first request; opening Location then hands the code to the
        // program's callback listener.
        HttpURLConnection callback = (HttpURLConnection) new URL(consent.getHeaderField("Location")).openConnection();
        // A 200 means the program's listener accepted the code.
        assertEquals(200, callback.getResponseCode());
    }

    /**
     * Finds the shown dialog whose header equals the localized text for headerKey, waiting until
     * one appears. The first match wins. The search runs once more on the FX thread so the
     * returned pane is read there.
     */
    private static DialogPane dialog(String headerKey) throws Exception {
        String header = App.bundle.getString(headerKey);
        Supplier<DialogPane> find = () -> Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).filter(pane -> header.equals(pane.getHeaderText())).findFirst().orElse(null);
        await(() -> find.get() != null);
        return onFx(find::get);
    }

    /**
     * Fires the button whose ButtonData equals data, on the FX thread. orElseThrow fails the test
     * with NoSuchElementException when the dialog has no such button.
     */
    private static void press(DialogPane pane, ButtonBar.ButtonData data) throws Exception {
        onFx(() -> {
            ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().orElseThrow();
            ((Button) pane.lookupButton(type)).fire();
            return null;
        });
    }

    @AfterAll
    static void stop() {
        // Ends the server process; its stored files stay under STORE until the next signIn clears
        // them.
        standIn.destroy();
    }

    /**
     * Tries a TCP connection every 100 ms, up to 300 times; any connect failure counts as not
     * listening yet.
     */
    private static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    /**
     * Writes size bytes at name relative to the extraction folder, creating subfolders such as
     * Media/a. Each byte is i * 31 + name length, cast to byte, so different names give different
     * contents. For ChatStorage.sqlite (18 characters) the file starts 18, 49, 80.
     */
    private static java.io.File write(String name, int size) throws Exception {
        java.io.File file = new java.io.File(SystemCommons.getExtractionFolder(), name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + name.length());
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Reads the bytes the server stored for file, by its id.
     */
    private static byte[] stored(File file) throws Exception {
        return Files.readAllBytes(STORE.resolve(file.getId()));
    }

    @Test
    void uploadsTheExtractionIntoTheProgramsFolder() throws Exception {
        java.io.File chatStorage = write("ChatStorage.sqlite", 5_000);
        write("Media/a/photo.jpg", 20_000);
        java.io.File mediaZip = new java.io.File(SystemCommons.getExtractionFolder(), "Media.zip");
        // Compresses the extraction's Media folder into Media.zip, as the program does before
        // uploading media.
        run(new FolderCompressorWorker(SystemCommons.getExtractionMediaFolder(), mediaZip));

        File folder = run(new GoogleDriveFolderGetterWorker(drive));
        // A second lookup must return the same folder id rather than create another folder.
        assertEquals(folder.getId(), run(new GoogleDriveFolderGetterWorker(drive)).getId());

        File uploadedChats = run(new GoogleDriveUploadWorker(folder, chatStorage, drive));
        File uploadedMedia = run(new GoogleDriveUploadWorker(folder, mediaZip, drive));
        assertArrayEquals(Files.readAllBytes(chatStorage.toPath()), stored(uploadedChats));
        assertArrayEquals(Files.readAllBytes(mediaZip.toPath()), stored(uploadedMedia));
        // The upload lands in the program's folder, its first and only parent.
        assertEquals(folder.getId(), uploadedMedia.getParents().get(0));

        // the same bytes are not sent again; other bytes replace the file
        assertEquals(uploadedChats.getId(), run(new GoogleDriveUploadWorker(folder, chatStorage, drive)).getId());
        // Rewriting at 6,000 bytes makes the content differ (a longer file with the same prefix),
        // so this upload must replace the earlier one.
        chatStorage = write("ChatStorage.sqlite", 6_000);
        File replaced = run(new GoogleDriveUploadWorker(folder, chatStorage, drive));
        assertFalse(replaced.getId().equals(uploadedChats.getId()));
        // The replaced upload's bytes are gone from the server's storage, not only given a new id.
        assertFalse(Files.exists(STORE.resolve(uploadedChats.getId())));
        assertArrayEquals(Files.readAllBytes(chatStorage.toPath()), stored(replaced));

        // A file of exactly QUOTA bytes cannot fit, because the files uploaded above already use
        // part of the quota. The refusal is expected as an exception from the worker, reported
        // with its size in KB.
        java.io.File tooLarge = write("Large.zip", (int) QUOTA);
        Exception refused = assertThrows(Exception.class, () -> run(new GoogleDriveUploadWorker(folder, tooLarge, drive)));
        assertTrue(refused.getMessage().startsWith("File Large.zip (195.3 KB) exceeds the available space on your Google Drive"), refused.getMessage());
    }

    @Test
    void theUploadWindowAnswersWhileSignInWaitsForTheBrowser() throws Exception {
        // Without a stored token the upload window must run the browser sign-in itself.
        FileUtils.deleteDirectory(SystemCommons.getTokenFolder());
        write("ChatStorage.sqlite", 4_000);
        write("Media/a/photo.jpg", 10_000);
        // as MainController.onUploadGoogleDrive loads the upload window
        onFx(() -> {
            // Loading runs later on the FX thread, so onFx returns at once and the test can answer
            // the dialogs the window opens.
            Platform.runLater(() -> {
                try {
                    new FXMLLoader(App.class.getClassLoader().getResource("postextraction.fxml")).load();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            return null;
        });
        // Confirms the authorization dialog, which starts the sign-in that listens on 7777.
        press(dialog("google.drive.authorization"), ButtonBar.ButtonData.OK_DONE);
        waitForPort(7777);
        try {
            // The FX thread must still run tasks while sign-in waits for the browser; a blocked FX
            // thread would make this onFx call hang.
            assertTrue(onFx(() -> true));
        } finally {
            // In finally so the sign-in completes, and the window moves on, even when the check
            // above fails.
            consent();
        }

        // then compression, the program's folder, and the question of what to upload
        press(dialog("do.you.want.to.upload.medias.too"), ButtonBar.ButtonData.OK_DONE);
        // Closes the completion dialog with its cancel/close button.
        press(dialog("uploaded.completed"), ButtonBar.ButtonData.CANCEL_CLOSE);
    }

    @Test
    void uploadsTheManifestAndSharesItsFolder() throws Exception {
        // A file named Manifest.db, uploaded into the program's folder like the extraction files.
        java.io.File manifest = write("Manifest.db", 3_000);
        File folder = run(new GoogleDriveFolderGetterWorker(drive));

        File uploaded = run(new GoogleDriveUploadWorker(folder, manifest, drive));

        assertArrayEquals(Files.readAllBytes(manifest.toPath()), stored(uploaded));
        // The link comes from the server this test runs against.
        assertTrue(uploaded.getWebViewLink().startsWith("http://localhost:8089/"));
        // After the manifest upload a fresh lookup reports the program's folder as shared.
        assertTrue(run(new GoogleDriveFolderGetterWorker(drive)).getShared());
    }

    @Test
    void aRefreshTokenTheServerNeverIssuedEndsInTokenResponseException() throws Exception {
        GoogleDriveController controller = new GoogleDriveController();
        // Stores a credential under user whose access token has already expired (expiration 0), so
        // the first Drive call must refresh with a refresh token the server never issued.
        StoredCredential.getDefaultDataStore(new FileDataStoreFactory(SystemCommons.getTokenFolder()))
                .set("user", new StoredCredential().setAccessToken("old").setRefreshToken("never-issued").setExpirationTimeMilliseconds(0L));
        try {
            Drive stale = controller.getDriveService();
            // The server answers that refresh with 400 invalid_grant, which the Google client
            // raises as TokenResponseException from the worker.
            assertThrows(TokenResponseException.class, () -> run(new GoogleDriveFolderGetterWorker(stale)));
        } finally {
            // Clears the bogus credential so later tests do not find it.
            FileUtils.deleteDirectory(SystemCommons.getTokenFolder());
        }
    }
}

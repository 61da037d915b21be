/*
 * Gives the tests a running JavaFX toolkit and fake backups on disk. start must be called first:
 * it puts a logger and a disabled analytics client on App's statics, then boots the toolkit once.
 * After that, onFx and await evaluate code on the FX thread, and run drives a Task synchronously.
 * The builders write the two plists and then either a Manifest.db with stored files in
 * two-character subfolders or a Manifest.mbdb with files in the backup root, and chatStorage
 * writes a chat database with fixed rows.
 */
package com.daldenix.wmextractor;

import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;
import com.daldenix.wmextractor.ui.App;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * What the tests share: the JavaFX toolkit, the logger and analytics client that App sets up at
 * start, and backups and chat databases made the way iTunes and WhatsApp lay them out.
 */
public final class TestSupport {

    public static final String DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared";
    public static final String DOMAIN_W4B = "AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared";
    public static final String CHATSTORAGE = "ChatStorage.sqlite";
    public static final String IMAGE = "Message/Media/123@s.whatsapp.net/a/b/photo.jpg";
    public static final String AUDIO = "Message/Media/123@s.whatsapp.net/c/d/voice.opus";

    /**
     * Read and set only inside the synchronized start; the toolkit cannot be started twice, so
     * this flag turns repeat calls into no-ops.
     */
    private static boolean started;

    private TestSupport() {
    }

    /**
     * Starts the toolkit once per run, with the logger and a disabled analytics client in place.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // WARNING level keeps info logs out of test output, and setEnabled(false) gives an
        // analytics client that sends nothing.
        App.LOG = Logger.getLogger(App.APP_NAME);
        App.LOG.setLevel(Level.WARNING);
        App.ga = GoogleAnalytics.builder().withConfig(new GoogleAnalyticsConfig().setEnabled(false)).build();
        CompletableFuture<Void> ready = new CompletableFuture<>();
        // startup can return before the toolkit is ready; the callback completes the future on the
        // FX thread, and get waits up to 30 seconds for it.
        Platform.startup(() -> ready.complete(null));
        ready.get(30, TimeUnit.SECONDS);
        // Without this, closing the last window would shut the toolkit down, and the runLater
        // calls made by later tests would never run.
        Platform.setImplicitExit(false);
        started = true;
    }

    /**
     * Runs the callable on the FX thread and blocks the caller until it has a value; a thrown
     * error reaches the caller wrapped in ExecutionException, and a busy FX thread gives a
     * TimeoutException after 30 seconds. Calling it from the FX thread itself would wait until
     * that timeout.
     */
    public static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable ex) {
                // Throwable is caught so that assertion errors also complete the future, instead
                // of leaving it pending until the timeout.
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Polls every 50 ms, evaluating the condition on the FX thread where the state it reads is
     * updated, and fails with AssertionError once about 30 seconds have passed.
     */
    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Runs a worker on this thread as the program runs it on its own, and gives its value or its
     * exception.
     */
    public static <T> T run(Task<T> task) throws Exception {
        // run executes the task's call on this thread and records its value or its exception, so
        // get returns at once.
        task.run();
        try {
            return task.get();
        } catch (java.util.concurrent.ExecutionException ex) {
            // Unwrapping the cause lets assertThrows see the worker's own exception type rather
            // than ExecutionException.
            throw (Exception) ex.getCause();
        }
    }

    /**
     * Writes the plists that mark a backup folder: Info.plist with the date, the device and the
     * folder name as identifier, and Manifest.plist with the encryption flag. Calling it again on
     * the same folder rewrites both, which is how a test marks a backup as encrypted afterwards.
     */
    public static void info(File folder, Date date, String device, boolean encrypted) throws Exception {
        folder.mkdirs();
        NSDictionary info = new NSDictionary();
        info.put("Last Backup Date", date);
        info.put("Product Version", "17.1");
        info.put("Product Type", "iPhone14,2");
        info.put("Device Name", device);
        info.put("Unique Identifier", folder.getName());
        PropertyListParser.saveAsXML(info, new File(folder, "Info.plist"));
        NSDictionary manifest = new NSDictionary();
        manifest.put("IsEncrypted", encrypted);
        PropertyListParser.saveAsXML(manifest, new File(folder, "Manifest.plist"));
    }

    /**
     * A Manifest.db backup; every record whose content is not null has its stored file under the
     * first two characters of its id. Records are given as domain, path, content.
     */
    public static File manifestDb(File folder, Date date, String... records) throws Exception {
        info(folder, date, "iPhone SQLite", false);
        File manifest = new File(folder, "Manifest.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + manifest.getAbsolutePath())) {
            connection.createStatement().execute("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
            // Only the id, domain and path vary between rows; flags is always 1 and the file
            // column is NULL.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO Files VALUES (?, ?, ?, 1, NULL)");
            // records is read in triples, so its length must be a multiple of three or records[i +
            // 1] runs past the end.
            for (int i = 0; i < records.length; i += 3) {
                // The id is the SHA-1 hex of the domain, '-' and the path, and its first two hex
                // characters name the subfolder that holds the stored file.
                String fileId = DigestUtils.sha1Hex(records[i] + "-" + records[i + 1]);
                insert.setString(1, fileId);
                insert.setString(2, records[i]);
                insert.setString(3, records[i + 1]);
                insert.executeUpdate();
                // Null content still inserts the row but stores no file, which gives a record
                // whose stored file is missing.
                store(new File(new File(folder, fileId.substring(0, 2)), fileId), records[i + 2]);
            }
        }
        return manifest;
    }

    /**
     * A Manifest.mbdb backup, its stored files named by their id in the backup folder itself.
     */
    public static File manifestMbdb(File folder, Date date, String... records) throws Exception {
        info(folder, date, "iPhone MBDB", false);
        File manifest = new File(folder, "Manifest.mbdb");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(manifest))) {
            // The header is the magic text followed by two fixed bytes; the records follow
            // directly, each in the order MBDBRecord reads it.
            out.writeBytes("mbdb");
            out.write(new byte[] { 5, 0 });
            for (int i = 0; i < records.length; i += 3) {
                String content = records[i + 2];
                mbdbString(out, records[i]);
                mbdbString(out, records[i + 1]);
                // Link target and encryption key are written as absent (length 0xFFFF) and the
                // data hash as empty (length 0), so a reader can tell null apart from "".
                mbdbString(out, null);
                mbdbString(out, "");
                mbdbString(out, null);
                out.writeShort(0x81a4);
                // The inode differs per record: i steps by three, giving 1000, 1003 and 1006 for
                // three triples.
                out.writeLong(1000 + i);
                out.writeInt(501);
                out.writeInt(501);
                // The modified, accessed and created times are one second apart and are read back
                // as unsigned 32-bit values.
                out.writeInt(1700000000);
                out.writeInt(1700000001);
                out.writeInt(1700000002);
                // The length is the content's char count, which matches its UTF-8 byte count only
                // for ASCII text: "chats" gives 5, while null and "" give 0.
                out.writeLong(content == null ? 0 : content.length());
                // The flag byte comes first, then a property count of 1 that matches the single
                // key/value pair written next.
                out.writeByte(4);
                out.writeByte(1);
                mbdbString(out, "com.apple.assetsd.UUID");
                mbdbString(out, "1234");
                // The stored file uses the same SHA-1 id as in manifestDb, but it sits directly in
                // the backup folder.
                store(new File(folder, DigestUtils.sha1Hex(records[i] + "-" + records[i + 1])), content);
            }
        }
        return manifest;
    }

    /**
     * Mirror of MBUtils.getString: null becomes the length 0xFFFF with no bytes, and any other
     * string is written as its UTF-8 byte length followed by those bytes, so "" writes only a
     * length of 0.
     */
    private static void mbdbString(DataOutputStream out, String value) throws Exception {
        if (value == null) {
            out.writeShort(0xFFFF);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static void store(File file, String content) throws Exception {
        if (content != null) {
            // Parent folders are created because the Manifest.db layout nests each stored file one
            // folder down.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A ChatStorage.sqlite with two chats and the status pseudo-chat; each message row is chat id,
     * text, 1 when sent, seconds since 2001, 1 when it is a media item.
     */
    public static File chatStorage(File file) throws Exception {
        // The caller's file may sit in a folder that does not exist yet.
        file.getParentFile().mkdirs();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
            Statement statement = connection.createStatement();
            statement.execute("CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID TEXT, ZPARTNERNAME TEXT, ZLASTMESSAGEDATE REAL)");
            statement.execute("CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZGROUPEVENTTYPE INTEGER, ZTEXT TEXT, "
                    + "ZISFROMME INTEGER, ZGROUPMEMBER INTEGER, ZMESSAGEDATE REAL, ZPUSHNAME TEXT, ZMEDIAITEM INTEGER)");
            // The sessions are a person, a group whose id holds a '-', and the status entry; their
            // last message dates are 700000000, 720000000 and 730000000.
            statement.execute("INSERT INTO ZWACHATSESSION VALUES (1, '39333123456@s.whatsapp.net', 'Alice', 700000000), "
                    + "(2, '39333999999-1500000000@g.us', 'Family', 720000000), (3, '0@status', 'Status', 730000000)");
            // Every row gets group event type 0 and the same push name; only the session, text,
            // sent flag, date and media item vary.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO ZWAMESSAGE (ZCHATSESSION, ZGROUPEVENTTYPE, ZTEXT, ZISFROMME, ZMESSAGEDATE, ZPUSHNAME, ZMEDIAITEM) VALUES (?, 0, ?, ?, ?, 'Alice', ?)");
            // The third message carries media item 7 and each of the others has none; session 3
            // gets no messages at all.
            Object[][] messages = { { 1, "Hi Bob", 0, 699000000, null }, { 1, "Hi Alice", 1, 699000100, null }, { 1, "photo", 0, 699000200, 7 },
                    { 2, "Dinner at eight", 0, 719000000, null } };
            for (Object[] message : messages) {
                for (int i = 0; i < message.length; i++) {
                    // The five values are bound in the order of the statement's placeholders, one
                    // message row at a time.
                    insert.setObject(i + 1, message[i]);
                }
                insert.executeUpdate();
            }
        }
        return file;
    }
}

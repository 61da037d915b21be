/*
 * Exercises the backup workers on folders that TestSupport builds: listing the backups in a
 * folder, parsing a Manifest.db or Manifest.mbdb into records and a tree, finding stored files,
 * extracting into a chosen folder, and zipping a media folder. Each worker runs synchronously
 * through TestSupport.run, so its result or its exception is checked directly. The two mode
 * preferences are saved through App and reset after every test, so the next test starts with both
 * turned off.
 */
package com.daldenix.wmextractor.tasks;

import static com.daldenix.wmextractor.TestSupport.AUDIO;
import static com.daldenix.wmextractor.TestSupport.CHATSTORAGE;
import static com.daldenix.wmextractor.TestSupport.DOMAIN;
import static com.daldenix.wmextractor.TestSupport.DOMAIN_W4B;
import static com.daldenix.wmextractor.TestSupport.IMAGE;
import static com.daldenix.wmextractor.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldenix.wmextractor.TestSupport;
import com.daldenix.wmextractor.db.mbdb.MBDBReader;
import com.daldenix.wmextractor.db.mbdb.MBDBRecord;
import com.daldenix.wmextractor.models.BackupRecord;
import com.daldenix.wmextractor.models.BackupRecordWrapper;
import com.daldenix.wmextractor.models.ExtractionResult;
import com.daldenix.wmextractor.models.ItunesBackupInfo;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.SystemCommons;
import com.daldenix.wmextractor.utils.exceptions.EncryptedBackupException;
import com.daldenix.wmextractor.utils.exceptions.MalformedManifestException;
import com.daldenix.wmextractor.utils.exceptions.NoITunesBackupException;
import com.daldenix.wmextractor.utils.exceptions.NoWhatsAppRecordException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 2 to 5 and 12: backups listed, parsed into the tree, their stored files found, and extracted.
 */
class BackupWorkersTest {

    /**
     * Four triples of domain, path and content: two media files and ChatStorage.sqlite in the
     * app's domains, plus one HomeDomain record that parsing is expected to leave out.
     */
    private static final String[] RECORDS = { DOMAIN, IMAGE, "jpeg", "AppDomain-net.whatsapp.WhatsApp", CHATSTORAGE, "chats", DOMAIN, AUDIO,
            "opus", "HomeDomain", "Library/Media/other.jpg", "other" };

    @TempDir
    Path temp;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.start();
    }

    @AfterEach
    void forgetPreferences() {
        App.savePreference("w4bMode", false);
        App.savePreference("ignoreExtractionErrors", false);
    }

    /**
     * Runs the parser in normal mode and returns the info it fills, for tests that need the
     * records rather than the tree.
     */
    private ItunesBackupInfo parsed(File manifest) throws Exception {
        ItunesBackupInfo info = new ItunesBackupInfo(manifest);
        run(new BackupParserWorker(info, false));
        return info;
    }

    private static List<String> paths(ItunesBackupInfo info) {
        return info.getBackupRecords().stream().map(BackupRecord::getRelativePath).collect(Collectors.toList());
    }

    @Test
    void listsBackupsNewestFirst() throws Exception {
        // An older Manifest.db backup and a newer Manifest.mbdb one, next to a plain folder that
        // lacks the backup files and must be skipped.
        TestSupport.manifestDb(temp.resolve("old").toFile(), new Date(1_600_000_000_000L), RECORDS);
        TestSupport.manifestMbdb(temp.resolve("new").toFile(), new Date(1_700_000_000_000L), RECORDS);
        temp.resolve("not-a-backup").toFile().mkdirs();

        List<ItunesBackupInfo> backups = run(new AvailableBackupsListWorker(temp.toFile()));

        // The mbdb backup, dated later, has to come before the db one.
        assertEquals(List.of("Manifest.mbdb", "Manifest.db"), backups.stream().map(b -> b.getManifest().getName()).collect(Collectors.toList()));
        // The label begins with the device name, product type and iOS version taken from
        // Info.plist.
        assertTrue(backups.get(0).toString().startsWith("iPhone MBDB - iPhone14,2 (iOS 17.1) - "), backups.get(0).toString());
    }

    @Test
    void noBackupFoundEndsInItsException() {
        temp.resolve("empty").toFile().mkdirs();
        // An existing folder that holds no backup throws instead of returning an empty list.
        assertThrows(NoITunesBackupException.class, () -> run(new AvailableBackupsListWorker(temp.toFile())));
        // the default folders at start: none on this OS, or none holding a backup
        assertThrows(NoITunesBackupException.class, () -> run(new AvailableBackupsListWorker()));
    }

    @Test
    void parsesBothLayoutsIntoTheSameTree() throws Exception {
        // The same RECORDS written in both layouts must give the same records and the same tree.
        for (File manifest : new File[] { TestSupport.manifestDb(temp.resolve("db").toFile(), new Date(), RECORDS),
                TestSupport.manifestMbdb(temp.resolve("mbdb").toFile(), new Date(), RECORDS) }) {
            ItunesBackupInfo info = new ItunesBackupInfo(manifest);
            TreeItem<BackupRecordWrapper> root = run(new BackupParserWorker(info, false));

            // ChatStorage.sqlite comes first and the HomeDomain file is dropped, with both media
            // records after it.
            assertEquals(List.of(CHATSTORAGE, IMAGE, AUDIO), paths(info), manifest.getName());
            // The top level holds the database file and the Message folder that both media paths
            // share.
            assertEquals(List.of(CHATSTORAGE, "Message"), root.getChildren().stream().map(item -> item.getValue().getTitle()).collect(Collectors.toList()));
            // The first child of Message is its Media folder, which is expected to start expanded.
            TreeItem<BackupRecordWrapper> media = root.getChildren().get(1).getChildren().get(0);
            assertTrue(media.isExpanded());
            assertEquals(BackupRecord.RECORDTYPE.AUDIO, info.getBackupRecords().get(2).getType());
            // job 4: the stored file behind each record, as the tree's copy reads it
            for (BackupRecord record : info.getBackupRecords()) {
                // The db layout keeps a stored file in a subfolder and the mbdb layout keeps it at
                // the top, so the lookup needs the backup type.
                File stored = record.getDereferencedFile(manifest.getParentFile(), info.getBackupType());
                // Each content follows its path in RECORDS, so the path's index plus one gives the
                // expected text: for IMAGE, "jpeg".
                assertEquals(RECORDS[List.of(RECORDS).indexOf(record.getRelativePath()) + 1], Files.readString(stored.toPath()));
            }
        }
    }

    @Test
    void lowPerformanceModeBuildsOnlyTopLevelRecords() throws Exception {
        ItunesBackupInfo info = new ItunesBackupInfo(TestSupport.manifestDb(temp.toFile(), new Date(), RECORDS));
        // With the low-performance flag set, the tree keeps only the top-level record and builds
        // no Message folder.
        TreeItem<BackupRecordWrapper> root = run(new BackupParserWorker(info, true));
        assertEquals(List.of(CHATSTORAGE), root.getChildren().stream().map(item -> item.getValue().getTitle()).collect(Collectors.toList()));
    }

    @Test
    void w4bModeReadsTheBusinessDomain() throws Exception {
        // One record in the personal domain and one in the business domain; with the business mode
        // on, only the latter's ChatStorage.sqlite remains.
        File manifest = TestSupport.manifestDb(temp.toFile(), new Date(), DOMAIN, IMAGE, "personal", DOMAIN_W4B, CHATSTORAGE, "business");
        App.savePreference("w4bMode", true);
        assertEquals(List.of(CHATSTORAGE), paths(parsed(manifest)));
    }

    @Test
    void unusableBackupsEndInTheirErrors() throws Exception {
        TestSupport.manifestDb(temp.resolve("encrypted/backup").toFile(), new Date(), RECORDS);
        // The backup is written unencrypted, then its plists are rewritten with the encrypted flag
        // set.
        TestSupport.info(temp.resolve("encrypted/backup").toFile(), new Date(), "iPhone", true);
        // The encrypted backup is still listed and marked in its label, but the parser refuses it.
        ItunesBackupInfo encrypted = run(new AvailableBackupsListWorker(temp.resolve("encrypted").toFile())).get(0);
        assertTrue(encrypted.toString().startsWith("ENCRYPTED/CANNOT USE - "));
        assertThrows(EncryptedBackupException.class, () -> run(new BackupParserWorker(encrypted, false)));

        // A backup whose only record is in HomeDomain fails the same way in both layouts.
        assertThrows(NoWhatsAppRecordException.class,
                () -> parsed(TestSupport.manifestDb(temp.resolve("other-db").toFile(), new Date(), "HomeDomain", "Library/a.jpg", "x")));
        assertThrows(NoWhatsAppRecordException.class,
                () -> parsed(TestSupport.manifestMbdb(temp.resolve("other-mbdb").toFile(), new Date(), "HomeDomain", "Library/a.jpg", "x")));

        File malformed = TestSupport.manifestDb(temp.resolve("malformed").toFile(), new Date(), RECORDS);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + malformed.getAbsolutePath())) {
            // The index is declared on fileID, then its stored definition is rewritten to name
            // domain, so the index contents no longer match the schema.
            connection.createStatement().execute("CREATE INDEX byId ON Files (fileID)");
            connection.createStatement().execute("PRAGMA writable_schema = ON");
            connection.createStatement().execute("UPDATE sqlite_master SET sql = 'CREATE INDEX byId ON Files (domain)' WHERE name = 'byId'");
        }
        assertThrows(MalformedManifestException.class, () -> parsed(malformed));
    }

    @Test
    void mbdbRecordsAreReadWholeAndOrderedLikeTheManifestQuery() throws Exception {
        // Five records in no order: one with empty content, one in the other app domain and one in
        // HomeDomain.
        File manifest = TestSupport.manifestMbdb(temp.toFile(), new Date(), DOMAIN, "Message/Media/b.jpg", "b", DOMAIN, "Message/Media/a.jpg", "",
                "AppDomain-net.whatsapp.WhatsApp", "Library/Media/c.jpg", "c", DOMAIN, "Documents/" + CHATSTORAGE, "chats", "HomeDomain",
                "Library/Media/d.jpg", "d");

        List<MBDBRecord> records = MBDBReader.processMbdb(manifest);

        // The HomeDomain record is gone and ChatStorage.sqlite comes first; after it "AppDomain-"
        // sorts before "AppDomainGroup-" because '-' comes before 'G', then the records go by
        // path.
        assertEquals(List.of("Documents/" + CHATSTORAGE, "Library/Media/c.jpg", "Message/Media/a.jpg", "Message/Media/b.jpg"),
                records.stream().map(record -> record.filename).collect(Collectors.toList()));
        // The absent link target reads back as null, not as an empty string.
        assertEquals(null, records.get(0).linkTarget);
        // 5 is the byte count of "chats".
        assertEquals(5, records.get(0).fileLength);
        assertEquals("1234", records.get(0).properties.get("com.apple.assetsd.UUID"));
        // an empty file has nothing to extract and is left out of the backup's records
        assertEquals(3, parsed(manifest).getBackupRecords().size());
    }

    @Test
    void extractsIntoTheChosenFolder() throws Exception {
        ItunesBackupInfo info = parsed(TestSupport.manifestDb(temp.resolve("backup").toFile(), new Date(), RECORDS));
        // The chosen folder preference takes the place of the default folder under Downloads.
        App.savePreference("extractionFolder", temp.resolve("chosen").toString());
        assertEquals(temp.resolve("chosen/Media").toFile(), SystemCommons.getExtractionMediaFolder());

        ExtractionResult result = run(new BackupExtractorWorker(info));

        // All three parsed records are copied, and none fails.
        assertEquals(3, result.getOk());
        assertEquals(0, result.getKo());
        // The database lands at the top of the chosen folder, and a media file lands under Media
        // with the path that follows Message/Media.
        assertEquals("chats", Files.readString(temp.resolve("chosen/" + CHATSTORAGE)));
        assertEquals("jpeg", Files.readString(temp.resolve("chosen/Media/123@s.whatsapp.net/a/b/photo.jpg")));
    }

    @Test
    void missingFilesAreCountedAndOtherErrorsStopTheRunUnlessIgnored() throws Exception {
        // IMAGE has null content, so its row exists but it has no stored file.
        ItunesBackupInfo info = parsed(TestSupport.manifestDb(temp.resolve("backup").toFile(), new Date(), DOMAIN, CHATSTORAGE, "chats", DOMAIN, IMAGE,
                null, DOMAIN, AUDIO, "opus"));
        App.savePreference("extractionFolder", temp.resolve("out").toString());
        ExtractionResult result = run(new BackupExtractorWorker(info));
        // The missing file is counted as a failure instead of stopping the run.
        assertEquals(2, result.getOk());
        assertEquals(1, result.getKo());

        // a folder standing where the audio file goes cannot be replaced
        Files.delete(temp.resolve("out/Media/123@s.whatsapp.net/c/d/voice.opus"));
        // A non-empty folder now stands where the audio file has to be written.
        Files.createDirectories(temp.resolve("out/Media/123@s.whatsapp.net/c/d/voice.opus/inside"));
        // With the ignore mode off, that copy error ends the worker with an exception.
        assertThrows(Exception.class, () -> run(new BackupExtractorWorker(info)));
        App.savePreference("ignoreExtractionErrors", true);
        // With the ignore mode on, the error is counted instead: the image is still missing and
        // the audio now fails, leaving 1 copied and 2 failed.
        result = run(new BackupExtractorWorker(info));
        assertEquals(1, result.getOk());
        assertEquals(2, result.getKo());
    }

    @Test
    void replacedManifestIsParsedAgain() throws Exception {
        File manifest = TestSupport.manifestDb(temp.resolve("backup").toFile(), new Date(), RECORDS);
        ItunesBackupInfo info = parsed(manifest);
        File fixed = TestSupport.manifestDb(temp.resolve("fixed").toFile(), new Date(), DOMAIN, "Message/Media/new.jpg", "new");

        // what Manifest > Replace does before parsing the same backup again
        for (File old : manifest.getParentFile().listFiles((dir, name) -> name.startsWith(manifest.getName()))) {
            // This deletes the manifest and every file whose name starts with the manifest's name,
            // so no side file of the old database is left next to the copy.
            Files.delete(old.toPath());
        }
        Files.copy(fixed.toPath(), manifest.toPath());
        // Parsing the same info again has to replace the old records rather than add to them.
        run(new BackupParserWorker(info, false));

        assertEquals(List.of("Message/Media/new.jpg"), paths(info));
    }

    @Test
    void compressesTheMediaFolderStoredNotDeflated() throws Exception {
        File media = temp.resolve("Media").toFile();
        // Three files at different depths, each filled with its own name repeated so that none is
        // empty.
        for (String name : new String[] { "a/one.jpg", "a/b/two.opus", "three.mp4" }) {
            File file = new File(media, name);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), name.repeat(100));
        }
        File zip = temp.resolve("Media.zip").toFile();
        // The worker is kept in a variable because its message is read after the run.
        FolderCompressorWorker worker = new FolderCompressorWorker(media, zip);

        run(worker);

        try (ZipFile zipFile = new ZipFile(zip)) {
            // Entry names keep the folder's own name as their root; they are sorted because the
            // order inside the zip is not checked.
            assertEquals(List.of("Media/a/b/two.opus", "Media/a/one.jpg", "Media/three.mp4"),
                    zipFile.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList()));
            // Each entry has to use the STORED method, meaning it is not deflated.
            assertTrue(zipFile.stream().allMatch(entry -> entry.getMethod() == ZipEntry.STORED));
        }
        // The task posts its message updates to the FX thread, so the message is polled there
        // until it shows the final count.
        TestSupport.await(() -> "Compressing 3 of 3 files".equals(worker.getMessage()));
    }
}

/*
 * Lists WhatsApp files from a backup whose manifest is an SQLite database with a Files table that
 * maps fileID to relativePath. getWhatsappRecords first deletes leftover -shm and -wal journal
 * files, then opens the manifest and verifies its integrity. It adds an index on relativePath when
 * the file is writable, then runs the query from buildQuery. Directory entries are dropped, and
 * the list is stored on the shared ItunesBackupInfo and returned. An empty list raises
 * NoWhatsAppRecordException.
 */
package com.daldenix.wmextractor.db.sqlite;

import com.daldenix.wmextractor.db.ItunesBackupParser;
import com.daldenix.wmextractor.models.BackupRecord;
import com.daldenix.wmextractor.models.ItunesBackupInfo;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.Constants;
import com.daldenix.wmextractor.utils.exceptions.MalformedManifestException;
import com.daldenix.wmextractor.utils.exceptions.NoWhatsAppRecordException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ManifestItunesBackupParser implements ItunesBackupParser {

    private final ItunesBackupInfo itunesBackupInfo;
    private static final String FILEID_FIELD = "fileID";
    private static final String RELATIVEPATH_FIELD = "relativePath";
    private static final String QUERY = "SELECT " + FILEID_FIELD + "," + RELATIVEPATH_FIELD + " FROM Files WHERE ";
    /**
     * Used with LIKE, so the leading % accepts ChatStorage.sqlite in any folder.
     */
    private static final String[] PATHS = {
            "%ChatStorage.sqlite"
    };


    /**
     * Companion files named as the manifest path plus the suffix, for example Manifest.db-wal.
     */
    private static final String[] JOURNAL_FILE_EXTENSIONS = new String[]{
            "-shm",//journal file Shared memory
            "-wal"//journal file Database WAL file
    };

    public ManifestItunesBackupParser(ItunesBackupInfo itunesBackupInfo) {
        this.itunesBackupInfo = itunesBackupInfo;
    }

    /**
     * Produces WHERE (domain ORs) AND (path ORs) AND (extension rules). With the default domains
     * this becomes Domain = 'A' OR Domain = 'B', then relativePath LIKE '%ChatStorage.sqlite' OR
     * LIKE 'Message/Media/%' OR LIKE 'Library/Media/%'. It then requires a dot in the path and
     * excludes .plist files.
     */
    private static String buildQuery() {
        List<String> domains = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        List<String> ands = new ArrayList<>();

        String [] DOMAINS_LOCAL = DOMAINS;

        // W4B mode replaces the regular domains rather than adding to them.
        if (App.getBooleanPreference(Constants.W4B_MODE)) {
            DOMAINS_LOCAL = DOMAINS_W4B;
        }
        for (String domain : DOMAINS_LOCAL) {
            domains.add("Domain = '" + domain + "'");
        }

        for (String path : PATHS) {
            paths.add(RELATIVEPATH_FIELD + " LIKE '" + path + "'");
        }
        for (String path : MEDIA_PATHS) {
            paths.add(RELATIVEPATH_FIELD + " LIKE '" + path + "%'");
        }


        // Requiring a dot keeps only names that contain one, such as files with an extension.
        ands.add(RELATIVEPATH_FIELD + " LIKE '%.%'");

        ands.add(RELATIVEPATH_FIELD + " NOT LIKE '%.plist'");

        // In the ORDER BY, the LIKE test is 1 for chat database rows, so DESC puts them first. The
        // remaining rows are then grouped by domain and sorted by path.
        String sql = QUERY +
                "(" + StringUtils.join(domains, " OR ") + ") AND " +
                "(" + StringUtils.join(paths, " OR ") + ") AND " +
                StringUtils.join(ands, " AND ") +
                " ORDER BY relativePath LIKE '%ChatStorage.sqlite' DESC,Domain," + RELATIVEPATH_FIELD;

        return sql;
    }

    private Connection getConnection() throws Exception {
        // Each call opens a new connection. getWhatsappRecords closes it through
        // try-with-resources.
        String url = "jdbc:sqlite:" + itunesBackupInfo.getManifest().getAbsolutePath();
        return DriverManager.getConnection(url);
    }

    private ResultSet execute(Statement stmt, String query) throws SQLException {
        Instant start = Instant.now();
        ResultSet rs = stmt.executeQuery(query);
        App.LOG.info("Query took " + Duration.between(start, Instant.now()));
        return rs;
    }

    private void executeWithoutResult(Statement stmt, String query) throws SQLException {
        Instant start = Instant.now();
        stmt.executeUpdate(query);
        App.LOG.info("Query took " + Duration.between(start, Instant.now()));
    }

    @Override
    public List<BackupRecord> getWhatsappRecords() throws Exception {
        App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("manifestdb").sendAsync();
        // The journals are removed before the connection opens, so SQLite does not pick them up
        // with the manifest.
        cleanupJournal();

        List<BackupRecord> backupRecords = new ArrayList<>();

        try (Connection connection = getConnection()) {
            // Aborts with MalformedManifestException unless the integrity check returns "ok".
            ResultSet irs = connection.prepareStatement("PRAGMA integrity_check").executeQuery();
            irs.next();
            String result = irs.getString(1);
            if (!result.equals("ok")) {
                throw new MalformedManifestException("iTunes backup is damaged (malformed) - kindly delete and perform a new one, or contact us for manual fix at https://www.support.example/contact");
            }

            App.LOG.info("Retrieving records");

            Statement stmt = connection.createStatement();

            // Creating the index writes to the manifest, so it is attempted only when the file is
            // writable. The query still runs without the index.
            if (itunesBackupInfo.getManifest().canWrite()) {
                App.LOG.info("Creating index");
                executeWithoutResult(stmt, "CREATE INDEX IF NOT EXISTS " + RELATIVEPATH_FIELD + " ON Files (" + RELATIVEPATH_FIELD + ")");
            } else {
                App.LOG.warning("Not creating index since file is read-only");
            }

            ResultSet rs = execute(stmt, buildQuery());

            Instant start = Instant.now();
            App.LOG.info("Parsing records");
            while (rs.next()) {
                BackupRecord backupRecord = new BackupRecord(rs.getString(FILEID_FIELD), rs.getString(RELATIVEPATH_FIELD));
                if (!backupRecord.isDirectory()) {
                    backupRecords.add(backupRecord);
                }
            }
            App.LOG.info("Execution took " + Duration.between(start, Instant.now()));
        }

        if (backupRecords.isEmpty()) {
            throw new NoWhatsAppRecordException("No WhatsApp record found, maybe you uninstalled it from your iPhone before taking the iTunes backup?");
        }

        App.LOG.info("Retrieved " + backupRecords.size() + " records");
        itunesBackupInfo.setBackupRecords(backupRecords);
        return backupRecords;
    }

    private void cleanupJournal() {
        for (String journalExt : JOURNAL_FILE_EXTENSIONS) {
            File journalFile = new File(itunesBackupInfo.getManifest().getAbsolutePath() + journalExt);
            // A failed deletion is only logged, so parsing continues with the journal in place.
            try {
                if (journalFile.exists()) {
                    App.LOG.warning("Deleting existing " + journalFile.getAbsolutePath());
                    FileUtils.forceDelete(journalFile);
                }
            } catch (Exception ex) {
                App.LOG.warning("Unable to delete " + journalFile.getName() + " - " + ex.getMessage());
            }
        }
    }
}

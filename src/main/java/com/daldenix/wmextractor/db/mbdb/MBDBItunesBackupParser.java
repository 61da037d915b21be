/*
 * Turns the entries of an MBDB manifest into BackupRecords for WhatsApp files. It sends an
 * analytics event and lets MBDBReader read and filter the manifest. It then maps each remaining
 * entry to the hashed name under which the backup stores the file. The list is saved on the shared
 * ItunesBackupInfo and also returned.
 */
package com.daldenix.wmextractor.db.mbdb;

import com.daldenix.wmextractor.db.ItunesBackupParser;
import com.daldenix.wmextractor.models.BackupRecord;
import com.daldenix.wmextractor.models.ItunesBackupInfo;
import com.daldenix.wmextractor.ui.App;
import com.daldenix.wmextractor.utils.Constants;
import com.daldenix.wmextractor.utils.exceptions.NoWhatsAppRecordException;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class MBDBItunesBackupParser implements ItunesBackupParser {

    private final ItunesBackupInfo itunesBackupInfo;

    public MBDBItunesBackupParser(ItunesBackupInfo itunesBackupInfo) {
        this.itunesBackupInfo = itunesBackupInfo;
    }

    @Override
    public List<BackupRecord> getWhatsappRecords() throws Exception {
        App.ga.event().eventCategory(Constants.SHORT_NAME).eventAction("mbdb").sendAsync();
        List<BackupRecord> backupRecords = new ArrayList<>();

        App.LOG.info("Retrieving records");
        Instant start = Instant.now();
        // MBDBReader already drops entries outside the DOMAINS list and the accepted paths, so an
        // empty result means no WhatsApp data is present.
        List<MBDBRecord> mbdbRecords = MBDBReader.processMbdb(itunesBackupInfo.getManifest());
        if (mbdbRecords == null || mbdbRecords.isEmpty()) {
            throw new NoWhatsAppRecordException("No WhatsApp record found, maybe you uninstalled it from your iPhone before taking the iTunes backup?");
        }
        App.LOG.info("MBDB parsing took " + Duration.between(start, Instant.now()));

        App.LOG.info("Parsing records");

        for (MBDBRecord mbdbRecord : mbdbRecords) {
            // Null entries, unnamed entries and zero-length entries are skipped before hashing.
            if (mbdbRecord == null || mbdbRecord.filename == null || mbdbRecord.fileLength == 0) {
                continue;
            }

            // The file id is the SHA-1 hex of domain, dash and path. For example, domain D and
            // path P give sha1Hex("D-P").
            String key = mbdbRecord.domain + '-' + mbdbRecord.filename;
            BackupRecord backupRecord = new BackupRecord(DigestUtils.sha1Hex(key), mbdbRecord.filename);
            if (!backupRecord.isDirectory()) {
                backupRecords.add(backupRecord);
            }
        }

        App.LOG.info("Retrieved " + backupRecords.size() + " records");
        itunesBackupInfo.setBackupRecords(backupRecords);
        return backupRecords;
    }
}

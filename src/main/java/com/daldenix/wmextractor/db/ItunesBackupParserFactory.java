/*
 * Chooses the parser for a backup from its detected type: SQLite manifests go to
 * ManifestItunesBackupParser and MBDB manifests go to MBDBItunesBackupParser.
 */
package com.daldenix.wmextractor.db;

import com.daldenix.wmextractor.db.mbdb.MBDBItunesBackupParser;
import com.daldenix.wmextractor.db.sqlite.ManifestItunesBackupParser;
import com.daldenix.wmextractor.models.ItunesBackupInfo;

public class ItunesBackupParserFactory {

    public static ItunesBackupParser getItunesBackupParser(ItunesBackupInfo itunesBackupInfo) throws Exception {

        switch (itunesBackupInfo.getBackupType()) {

            case SQLITE:
                return new ManifestItunesBackupParser(itunesBackupInfo);
            case MBDB:
                return new MBDBItunesBackupParser(itunesBackupInfo);
            // Any other type fails here, and the manifest's file name goes into the message.
            default:
                throw new Exception("Unrecognized iTunes backup format (" + itunesBackupInfo.getManifest().getName() + ")");
        }
    }
}

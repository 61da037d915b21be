/*
 * Reads an MBDB binary manifest record by record and keeps only the WhatsApp entries. The file
 * must begin with the four bytes "mbdb" followed by two more header bytes. After that, each
 * MBDBRecord construction consumes one record from the shared stream, and the static
 * MBUtils.offset tracks the byte position. A record is kept when its domain is in DOMAINS and its
 * path names the chat database or starts with a media prefix. The kept records are sorted with
 * BackupRecordComparator.
 */
package com.daldenix.wmextractor.db.mbdb;

import com.daldenix.wmextractor.db.ItunesBackupParser;
import com.daldenix.wmextractor.utils.BackupRecordComparator;
import com.daldenix.wmextractor.utils.Constants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MBDBReader {

    /**
     * Reads the whole file, keeps only the accepted WhatsApp records, and returns them sorted.
     */
    public static List<MBDBRecord> processMbdb(File file) throws Exception {

        List<MBDBRecord> records = new ArrayList<MBDBRecord>();

        FileInputStream fis = new FileInputStream(file);
        try (DataInputStream dis = new DataInputStream(fis)) {
            byte[] tag = new byte[4];
            dis.read(tag);
            // The static offset is set to match the bytes consumed so far, so a previous file's
            // value does not carry over.
            MBUtils.offset = 4;

            String tags = new String(tag);
            if (!tags.equals("mbdb")) {
                throw new Exception("Not a MBDB file!");
            }
            dis.skipBytes(2);
            MBUtils.offset += 2;

            // Loops until the stream reports no bytes left. Each MBDBRecord constructor advances
            // dis past exactly one record.
            while (dis.available() > 0) {
                MBDBRecord mbdbData = new MBDBRecord(dis);
                if (mbdbData != null && isAccepted(mbdbData)) {
                    records.add(mbdbData);
                }
            }
        }
        records.sort(new BackupRecordComparator());

        return records;
    }

    private static boolean isAccepted(MBDBRecord mbdbData) {
        return isAcceptedDomain(mbdbData) && isAcceptedPath(mbdbData);
    }

    private static boolean isAcceptedDomain(MBDBRecord mbdbData) {
        for (String acceptedDomain : ItunesBackupParser.DOMAINS) {
            // The domain comparison ignores case.
            if (acceptedDomain.equalsIgnoreCase(mbdbData.domain)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAcceptedPath(MBDBRecord mbdbData) {

        // A path containing the chat database name is accepted in any folder. All other files must
        // start with one of the MEDIA_PATHS prefixes.
        if (StringUtils.contains(mbdbData.filename, Constants.CHATSTORAGE)) {
            return true;
        }

        for (String acceptedPath : ItunesBackupParser.MEDIA_PATHS) {
            if (StringUtils.startsWith(mbdbData.filename, acceptedPath)) {
                return true;
            }
        }
        return false;
    }
}
